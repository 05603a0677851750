package app.qualavik;

import com.elvator.common.CommandItem;

/**
 * A list row that offers an action, with its terms as the description.
 */
public class EnabledExchangeItem extends CommandItem {

	public EnabledExchangeItem(int cmdStrId, String cmdStr, String cmdDes) {
		super(cmdStrId, cmdStr, cmdDes);
	}
}
