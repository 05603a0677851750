/*
 * Shows one stock's company profile as a list of text sections loaded over the network. While
 * companyInfo is null and no load is pending, fillListView starts loadCompanyInfo. The background
 * task builds a market-suffixed code and fetches a key/value map, which is stored in companyInfo
 * on success. Once it is set, fillListView turns that map into SimpleListItem sections through the
 * mainland or the HK layout, chosen by isHK. The safeGet helpers read the shared map with
 * defaults, append and trimTrailingComma assemble each section's text, and tapping a section opens
 * its full text.
 */
package com.elvator.stock.fragment.company;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.Map;

/**
 * 公司简介详情页面
 */
public class CompanyDetailFragment extends CommonListFragment {
    private static final String TAG = "CompanyDetailFragment";

    private String stockName;
    private String stockCode;
    /**
     * Either of these may be null; buildSecucode falls back from emMarket to stockType and then to
     * the code prefix.
     */
    private Integer stockType;
    private Integer emMarket;

    /**
     * Raw profile map from the last successful load. Null means nothing is loaded, which makes
     * fillListView start a request; every safeGet helper reads from it.
     */
    private Map<String, Object> companyInfo;

    /**
     * True from the start of a request until one of its callbacks runs, so repeated fillListView
     * calls during a load don't open a second dialog.
     */
    private boolean isLoading = false;
    private boolean isHK = false;

    public CompanyDetailFragment(CommonListActivity activity, String stockName, String stockCode,
            Integer stockType, Integer emMarket) {
        super(activity);
        this.stockName = stockName;
        this.stockCode = stockCode;
        this.stockType = stockType;
        this.emMarket = emMarket;
        // isHK is fixed here: only emMarket 128 sets it, and it selects both the request method
        // and the HK layout. A null emMarket leaves it false.
        this.isHK = (emMarket != null && emMarket == 128);
    }

    private StringBuilder append(StringBuilder sb, String label, String value) {
        return append(sb, label, value, "");
    }

    /**
     * Adds one "label:valueunit，" entry, preceded by a newline when the builder already has text,
     * and skips null or empty values entirely. Example: calls with (A, x) and then (B, y) give
     * "A:x，\nB:y，".
     */
    private StringBuilder append(StringBuilder sb, String label, String value, String unit) {
        if (value != null && !value.isEmpty()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(label).append(":").append(value).append(unit).append("，");
        }
        return sb;
    }

    /**
     * Removes only the final full-width comma, so the example above becomes "A:x，\nB:y" while
     * earlier lines keep theirs. The value must be non-null.
     */
    private String trimTrailingComma(String value) {
        if (value.endsWith("，")) {
            return value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Returns stockCode plus an exchange suffix. A known emMarket wins (0, 1, 90 and 128 give .SZ,
     * .SH, .BJ and .HK); otherwise stockType decides, then the code prefix. Example: emMarket
     * null, stockType 2 and code 300100 give 300100.SZ.
     */
    private String buildSecucode() {
        String suffix;
        if (emMarket != null) {
            switch (emMarket.intValue()) {
                case 0:
                    suffix = ".SZ";
                    break;
                case 1:
                    suffix = ".SH";
                    break;
                case 90:
                    suffix = ".BJ";
                    break;
                case 128:
                    suffix = ".HK";
                    break;
                default:
                    // An unrecognised emMarket skips stockType and goes straight to the code
                    // prefix.
                    suffix = determineMarketByCode();
                    break;
            }
        } else if (stockType != null) {
            suffix = determineMarketByStockType();
        } else {
            suffix = determineMarketByCode();
        }
        return stockCode + suffix;
    }

    /**
     * Types 1 and 5 give .SH, 2 and 3 give .SZ, and 6 gives .BJ. Any other type, such as 4, defers
     * to the code prefix.
     */
    private String determineMarketByStockType() {
        int type = stockType.intValue();
        if (type == 1 || type == 5) {
            return ".SH";
        }
        if (type == 2 || type == 3) {
            return ".SZ";
        }
        if (type == 6) {
            return ".BJ";
        }
        return determineMarketByCode();
    }

    /**
     * Decides by the first character: 6 or 5 gives .SH; 3, 0 or 1 gives .SZ; 8, 4 or 9 gives .BJ.
     * Anything else, including 2, falls back to .SH, so a suffix is always returned. stockCode
     * must be non-null here.
     */
    private String determineMarketByCode() {
        if (stockCode.startsWith("6") || stockCode.startsWith("5")) {
            return ".SH";
        }
        if (stockCode.startsWith("3") || stockCode.startsWith("0") || stockCode.startsWith("1")) {
            return ".SZ";
        }
        if (stockCode.startsWith("8") || stockCode.startsWith("4") || stockCode.startsWith("9")) {
            return ".BJ";
        }
        return ".SH";
    }

    private String safeGetString(String key) {
        return safeGetString(key, "");
    }

    /**
     * Returns defaultValue when nothing is loaded, the key is missing, or the value's text is
     * literally "null", so that word never reaches the display.
     */
    private String safeGetString(String key, String defaultValue) {
        if (companyInfo == null) return defaultValue;
        Object value = companyInfo.get(key);
        if (value == null) return defaultValue;
        if ("null".equals(String.valueOf(value))) return defaultValue;
        return value.toString();
    }

    /**
     * Numbers are truncated by intValue, so 12.9 becomes 12. Other values are parsed as text, and
     * anything unparseable, such as "12.5", yields defaultValue instead of throwing.
     */
    private int safeGetInt(String key, int defaultValue) {
        if (companyInfo == null) return defaultValue;
        Object value = companyInfo.get(key);
        if (value == null) return defaultValue;
        try {
            if (value instanceof Number) return ((Number) value).intValue();
            return Integer.parseInt(value.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Same lookup rules as safeGetInt but keeps fractions. Callers pass 0, so a missing value
     * simply fails their positive check.
     */
    private double safeGetDouble(String key, double defaultValue) {
        if (companyInfo == null) return defaultValue;
        Object value = companyInfo.get(key);
        if (value == null) return defaultValue;
        try {
            if (value instanceof Number) return ((Number) value).doubleValue();
            return Double.parseDouble(value.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Builds the mainland sections in a fixed order with ids 1 to 8, the ids that
     * onDataItemClicked checks. Sections without data are left out, except the basic section,
     * which is added even when empty.
     */
    private void displayCompanyInfo(List<BaseItem2> itemList) {
        if (isHK) {
            displayHKCompanyInfo(itemList);
            return;
        }

        String orgName = safeGetString("ORG_NAME");
        safeGetString("SECURITY_NAME_ABBR", stockName);
        safeGetString("ORG_NAME_EN");
        String securityType = safeGetString("SECURITY_TYPE");
        String tradeMarket = safeGetString("TRADE_MARKET");
        String boardType = safeGetString("BOARD_NAME_LEVEL");
        String listingDate = safeGetString("LISTING_DATE");
        String foundDate = safeGetString("FOUND_DATE");

        StringBuilder basic = new StringBuilder();
        append(basic, "公司全称", orgName);
        append(basic, "证券类别", securityType);
        append(basic, "上市交易所", tradeMarket);
        append(basic, "所属行业", boardType);
        append(basic, "上市日期", listingDate);
        append(basic, "成立日期", foundDate);
        // The same trimmed text serves as the list description and as the detail text shown on
        // tap.
        SimpleListItem basicItem = new SimpleListItem(1, "公司基本信息", trimTrailingComma(basic.toString()));
        basicItem.detailedIntro = trimTrailingComma(basic.toString());
        itemList.add(basicItem);

        String chairman = safeGetString("CHAIRMAN");
        String president = safeGetString("PRESIDENT");
        String legalPerson = safeGetString("LEGAL_PERSON");
        String secretary = safeGetString("SECRETARY");
        String securityRep = safeGetString("SECPRESENT");
        String indeDirectors = safeGetString("INDEDIRECTORS");
        StringBuilder person = new StringBuilder();
        StringBuilder desk = new StringBuilder();
        append(person, "董事长", chairman);
        append(person, "总经理", president);
        append(person, "法人代表", legalPerson);
        append(desk, "董秘", secretary);
        append(desk, "证券事务代表", securityRep);
        // Comma-separated director names are rejoined with 、. safeGetString gives "" for a missing
        // key, so replace always has a string.
        append(desk, "独立董事", indeDirectors.replace(",", "、"));
        // The section appears only when chairman, president or legal person is present. The desk
        // lines become its second description and follow on a new line in the detail text.
        if (person.length() > 0) {
            SimpleListItem listItem = new SimpleListItem(2, "高管信息", trimTrailingComma(person.toString()), trimTrailingComma(desk.toString()));
            listItem.detailedIntro = trimTrailingComma(person.toString()) + "\n" + trimTrailingComma(desk.toString());
            itemList.add(listItem);
        }

        String telephone = safeGetString("ORG_TEL");
        String fax = safeGetString("ORG_FAX");
        String email = safeGetString("ORG_EMAIL");
        String website = safeGetString("ORG_WEB");
        String address = safeGetString("ADDRESS");
        String regAddress = safeGetString("REG_ADDRESS");
        String province = safeGetString("PROVINCE");
        String postcode = safeGetString("ADDRESS_POSTCODE");
        StringBuilder contact = new StringBuilder();
        StringBuilder addr = new StringBuilder();
        append(contact, "联系电话", telephone);
        append(contact, "传真", fax);
        append(contact, "电子信箱", email);
        append(contact, "公司网址", website);
        append(addr, "办公地址", address);
        append(addr, "注册地址", regAddress);
        append(addr, "所属省份", province);
        append(addr, "邮政编码", postcode);
        // Gated on the contact lines alone; the address lines fill the second description.
        if (contact.length() > 0) {
            SimpleListItem listItem = new SimpleListItem(3, "联系方式", trimTrailingComma(contact.toString()), trimTrailingComma(addr.toString()));
            listItem.descNum = "[n1]";
            listItem.detailedIntro = trimTrailingComma(contact.toString()) + "\n" + trimTrailingComma(addr.toString());
            itemList.add(listItem);
        }

        double regCapital = safeGetDouble("REG_CAPITAL", 0);
        int empNum = safeGetInt("EMP_NUM", 0);
        int staffNum = safeGetInt("TATOLNUMBER", 0);
        String lawFirm = safeGetString("LAW_FIRM");
        String accountFirm = safeGetString("ACCOUNTFIRM_NAME");
        String regNumber = safeGetString("REG_NUM");

        StringBuilder scale = new StringBuilder();
        StringBuilder details = new StringBuilder();
        // Capital is appended directly, without the helper's trailing comma, and later entries
        // still start on a new line. Example: capital 25000 with 120 employees gives
        // "注册资本：2.50亿元\n员工人数:120人".
        if (regCapital > 0) scale.append("注册资本：").append(formatCapital(regCapital));
        if (empNum > 0) append(scale, "员工人数", String.valueOf(empNum), "人");
        // Zero counts, including the 0 default for missing or unparseable values, are left out.
        if (staffNum > 0) {
            if (scale.length() > 0) scale.append("\n");
            scale.append("管理人员：").append(staffNum).append("人");
        }
        if (!TextUtils.isEmpty(lawFirm)) {
            if (details.length() > 0) details.append("\n");
            details.append("律师事务所：").append(lawFirm);
        }
        if (!TextUtils.isEmpty(accountFirm)) {
            if (details.length() > 0) details.append("\n");
            details.append("会计师事务所：").append(accountFirm);
        }
        if (!TextUtils.isEmpty(regNumber)) {
            if (details.length() > 0) details.append("\n");
            details.append("工商登记号：").append(regNumber);
        }
        // Law firm, accounting firm and registration number appear only when at least one scale
        // figure is positive.
        if (scale.length() > 0) {
            SimpleListItem listItem = new SimpleListItem(4, "公司规模与资质", trimTrailingComma(scale.toString()), trimTrailingComma(details.toString()));
            listItem.detailedIntro = trimTrailingComma(scale.toString()) + "\n" + trimTrailingComma(details.toString());
            itemList.add(listItem);
        }

        String mainBusiness = safeGetString("MAIN_BUSINESS");
        String businessScope = safeGetString("BUSINESS_SCOPE");
        // These sections carry no detailedIntro, so a tap uses the title-and-desc text built in
        // onDataItemClicked.
        if (!TextUtils.isEmpty(mainBusiness)) {
            itemList.add(new SimpleListItem(5, "主营业务", mainBusiness));
        }
        if (!TextUtils.isEmpty(businessScope)) {
            itemList.add(new SimpleListItem(6, "经营范围", businessScope));
        }

        String intro = safeGetString("ORG_PROFILE");
        if (!TextUtils.isEmpty(intro)) {
            SimpleListItem listItem = new SimpleListItem(7, "公司简介", intro);
            listItem.detailedIntro = intro;
            itemList.add(listItem);
        }
        String actualController = safeGetString("ACTUAL_HOLDER");
        if (!TextUtils.isEmpty(actualController)) {
            itemList.add(new SimpleListItem(8, "实际控制人", actualController.replace(",", "、")));
        }
    }

    /**
     * HK layout with ids 1 to 6. It reads partly different keys, such as ACCOUNT_FIRM rather than
     * ACCOUNTFIRM_NAME, and runs dates through formatDate. A trading section replaces business
     * scope and actual controller.
     */
    private void displayHKCompanyInfo(List<BaseItem2> itemList) {
        String orgName = safeGetString("ORG_NAME");
        String shortName = safeGetString("SECURITY_NAME_ABBR", stockName);
        String orgEnAbbr = safeGetString("ORG_EN_ABBR");
        String belongIndustry = safeGetString("BELONG_INDUSTRY");
        String securityType = safeGetString("SECURITY_TYPE");
        String board = safeGetString("BOARD");
        String tradeMarket = safeGetString("TRADE_MARKET");
        String listingDate = safeGetString("LISTING_DATE");
        String foundDate = safeGetString("FOUND_DATE");
        String regPlace = safeGetString("REG_PLACE");

        StringBuilder basic = new StringBuilder();
        append(basic, "公司全称", orgName);
        append(basic, "证券简称", shortName);
        append(basic, "英文名称", orgEnAbbr);
        append(basic, "所属行业", belongIndustry);
        append(basic, "证券类型", securityType);
        append(basic, "板块", board);
        append(basic, "上市交易所", tradeMarket);
        append(basic, "上市日期", formatDate(listingDate));
        append(basic, "成立日期", formatDate(foundDate));
        append(basic, "注册地点", regPlace);
        SimpleListItem basicItem = new SimpleListItem(1, "公司基本信息", trimTrailingComma(basic.toString()));
        basicItem.detailedIntro = trimTrailingComma(basic.toString());
        itemList.add(basicItem);

        String chairman = safeGetString("CHAIRMAN");
        String secretary = safeGetString("SECRETARY");
        StringBuilder person = new StringBuilder();
        append(person, "董事长", chairman);
        append(person, "公司秘书", secretary);
        if (person.length() > 0) {
            SimpleListItem listItem = new SimpleListItem(2, "高管信息", trimTrailingComma(person.toString()));
            listItem.detailedIntro = trimTrailingComma(person.toString());
            itemList.add(listItem);
        }

        String telephone = safeGetString("ORG_TEL");
        String fax = safeGetString("ORG_FAX");
        String email = safeGetString("ORG_EMAIL");
        String website = safeGetString("ORG_WEB");
        String address = safeGetString("ADDRESS");
        String regAddress = safeGetString("REG_ADDRESS");
        StringBuilder contact = new StringBuilder();
        StringBuilder addr = new StringBuilder();
        append(contact, "联系电话", telephone);
        append(contact, "传真", fax);
        append(contact, "电子信箱", email);
        append(contact, "公司网址", website);
        append(addr, "办公地址", address);
        append(addr, "注册地址", regAddress);
        if (contact.length() > 0) {
            SimpleListItem listItem = new SimpleListItem(3, "联系方式", trimTrailingComma(contact.toString()), trimTrailingComma(addr.toString()));
            listItem.descNum = "[n1]";
            listItem.detailedIntro = trimTrailingComma(contact.toString()) + "\n" + trimTrailingComma(addr.toString());
            itemList.add(listItem);
        }

        int empNum = safeGetInt("EMP_NUM", 0);
        String accountFirm = safeGetString("ACCOUNT_FIRM");
        int tradeUnit = safeGetInt("TRADE_UNIT", 0);
        StringBuilder scale = new StringBuilder();
        StringBuilder details = new StringBuilder();
        // Employee count and lot size share the scale section, and each is skipped at 0.
        if (empNum > 0) append(scale, "员工人数", String.valueOf(empNum), "人");
        if (tradeUnit > 0) append(scale, "每手股数", String.valueOf(tradeUnit), "股");
        if (!TextUtils.isEmpty(accountFirm)) {
            if (details.length() > 0) details.append("\n");
            details.append("会计师事务所：").append(accountFirm);
        }
        if (scale.length() > 0) {
            SimpleListItem listItem = new SimpleListItem(4, "公司规模", trimTrailingComma(scale.toString()), trimTrailingComma(details.toString()));
            listItem.detailedIntro = trimTrailingComma(scale.toString()) + "\n" + trimTrailingComma(details.toString());
            itemList.add(listItem);
        }

        String shenzhenConnect = safeGetString("GANGGUTONGBIAODISHEN");
        String shanghaiConnect = safeGetString("GANGGUTONGBIAODIHU");
        String parValue = safeGetString("PAR_VALUE");
        String issuePrice = safeGetString("ISSUE_PRICE");
        String issueNum = safeGetString("ISSUE_NUM");
        String isinCode = safeGetString("ISIN_CODE");
        StringBuilder trade = new StringBuilder();

        // When either connect flag is "是", a single line lists the matching channels. Example:
        // only the first flag set gives "港股通：深港通", and both flags set give "港股通：深港通、沪港通".
        // Otherwise any non-empty flag values are shown raw as separate entries.
        boolean hasConnect = "是".equals(shenzhenConnect) || "是".equals(shanghaiConnect);
        if (hasConnect) {
            if (trade.length() > 0) trade.append("\n");
            trade.append("港股通：");
            if ("是".equals(shenzhenConnect)) trade.append("深港通");
            if ("是".equals(shenzhenConnect) && "是".equals(shanghaiConnect)) trade.append("、");
            if ("是".equals(shanghaiConnect)) trade.append("沪港通");
        } else if (!TextUtils.isEmpty(shenzhenConnect) || !TextUtils.isEmpty(shanghaiConnect)) {
            append(trade, "深港通标的", shenzhenConnect);
            append(trade, "沪港通标的", shanghaiConnect);
        }
        if (!TextUtils.isEmpty(parValue) && !"null".equals(parValue)) append(trade, "面值", parValue);
        if (!TextUtils.isEmpty(issuePrice) && !"null".equals(issuePrice)) append(trade, "发行价", issuePrice);
        if (!TextUtils.isEmpty(issueNum) && !"null".equals(issueNum)) append(trade, "发行数量", issueNum);
        if (!TextUtils.isEmpty(isinCode)) append(trade, "ISIN编码", isinCode);
        if (trade.length() > 0) {
            SimpleListItem listItem = new SimpleListItem(5, "交易信息", trimTrailingComma(trade.toString()));
            listItem.detailedIntro = trimTrailingComma(trade.toString());
            itemList.add(listItem);
        }

        String intro = safeGetString("ORG_PROFILE");
        if (!TextUtils.isEmpty(intro)) {
            SimpleListItem listItem = new SimpleListItem(6, "公司简介", intro);
            listItem.detailedIntro = intro;
            itemList.add(listItem);
        }
    }

    // capital is given in units of 10,000 yuan
    private String formatCapital(double capital) {
        // Values from 10000 upward are divided into 亿, so 25000 gives "2.50亿元"; smaller values
        // stay in 万, so 5000 gives "5000.00万元". String.format uses the default locale's decimal
        // separator.
        if (capital >= 10000) {
            return String.format("%.2f亿元", capital / 10000);
        }
        return String.format("%.2f万元", capital);
    }

    /**
     * Turns a dash-separated value into 年月日 text. The year is kept as given, any time after a
     * space is dropped, and leading zeros leave month and day (03 prints as 3). Empty or "-"
     * returns "", so append skips the entry. Input without dashes, with fewer than three parts, or
     * with a non-numeric month or day comes back unchanged.
     */
    private String formatDate(String date) {
        if (TextUtils.isEmpty(date) || "-".equals(date)) return "";
        try {
            if (date.contains("-")) {
                String[] parts = date.split("-");
                if (parts.length >= 3) {
                    String year = parts[0];
                    String month = parts[1];
                    String day = parts[2].split(" ")[0];
                    return year + "年" + Integer.parseInt(month) + "月" + Integer.parseInt(day) + "日";
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return date;
    }

    /**
     * Opens a loading dialog that runs the request in doInBackground and then reports through one
     * of the callbacks below; each callback clears isLoading.
     */
    private void loadCompanyInfo() {
        isLoading = true;

        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            // Written by doInBackground and read in onSuccess; it is copied into companyInfo only
            // after a successful, non-empty load.
            private Map<String, Object> result;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    String secucode = buildSecucode();
                    Log.i(TAG, "请求公司信息: " + secucode + ", isHK=" + isHK);

                    if (isHK) {
                        result = EastmoneyHttp.getHKCompanyInfo(secucode);
                    } else {
                        result = EastmoneyHttp.getCompanyInfo(secucode);
                    }

                    // Any non-null map, empty or not, returns 200. Only null or an exception
                    // returns -1, and onSuccess handles the empty case.
                    if (result != null && !result.isEmpty()) {
                        return 200;
                    }
                    if (result != null) {
                        return 200;
                    }
                    Log.e(TAG, "获取公司信息失败");
                    return -1;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "请求异常: " + e.getMessage());
                    return -1;
                }
            }

            @Override
            public void onCanceled() {
                isLoading = false;
            }

            @Override
            public boolean onFail(int errCode) {
                // Speaks the failure and leaves the page rather than showing an empty list.
                isLoading = false;
                Fusion.syncForceTTS("获取公司信息失败");
                mActivity.back();
                return true;
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                // An empty map counts as no data: a message is spoken, the page closes, and
                // companyInfo stays null.
                if (result == null || result.isEmpty()) {
                    Fusion.syncForceTTS("没有公司简介数据");
                    mActivity.back();
                    return true;
                }
                // The map must be stored before refreshFragment, because fillListView displays
                // only when companyInfo is non-null and would otherwise start another load.
                companyInfo = result;
                refreshFragment();
                Fusion.syncForceTTS("加载成功");
                return true;
            }
        });
    }

    @Override
    public void fillListView(List<BaseItem2> itemList) {
        // Three states: with no data and no pending load, a load starts and the list stays empty
        // for now; loaded data fills the sections; during a pending load nothing is added.
        if (companyInfo == null && !isLoading) {
            loadCompanyInfo();
        } else if (companyInfo != null) {
            displayCompanyInfo(itemList);
        }
    }

    @Override
    public String getPromptText() {
        return "公司简介 - " + stockName;
    }

    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        // Command id -1 clears the cached map and starts a fresh load; unlike fillListView, it
        // does not check isLoading.
        if (cmdItem.cmdStrId == -1) {
            companyInfo = null;
            loadCompanyInfo();
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (item instanceof SimpleListItem) {
            SimpleListItem listItem = (SimpleListItem) item;
            // Only sections with a positive id open the detail view. Without detailedIntro, the
            // text is the item title, "：", the desc (empty if null) and "；" plus a newline.
            if (listItem.id > 0) {
                String detailedIntro = !TextUtils.isEmpty(listItem.detailedIntro)
                        ? listItem.detailedIntro
                        : listItem.item + "：" + (listItem.desc != null ? listItem.desc : "") + "；\n";
                Utils.showContentDetail(mActivity, detailedIntro);
            }
        }
    }
}
