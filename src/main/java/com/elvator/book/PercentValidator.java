/*
 * Checks percent input for the jump-by-position dialog. It returns null when the text parses to a
 * whole number from 0 to 100, and an error message otherwise.
 */
package com.elvator.book;

import com.elvator.support.app.Validator;

class PercentValidator implements Validator {

    final MainMenuCallback outer;

    PercentValidator(final MainMenuCallback mainMenuCallback) {
        this.outer = mainMenuCallback;
    }

    @Override
    public boolean isMultiLine() {
        return false;
    }

    @Override
    public int getMaxLength() {
        return -1;
    }

    @Override
    public String getLimitString() {
        return "输入范围为0到100";

    }

    @Override
    public String isValid(String text) {
        try {
            // Parse failures, including empty text, land in the catch block and get the generic
            // message.
            int jumpTextValue = Integer.valueOf(text);
            if (jumpTextValue < 0 || jumpTextValue > 100) {
                return "输入不正确，请输入0到100的数字";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "输入有误，请重新输入";
        }
        return null;

    }

}
