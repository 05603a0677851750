package app.qualavik;

import com.elvator.common.CommandItem;

/**
 * A list row with a title and an optional description.
 */
public class DisabledExchangeItem extends CommandItem {

	public DisabledExchangeItem(int cmdStrId, String cmdStr) {
		super(cmdStrId, cmdStr);
	}

	public DisabledExchangeItem(int cmdStrId, String cmdStr, String cmdDes) {
		super(cmdStrId, cmdStr, cmdDes);
	}

	public DisabledExchangeItem(int cmdStrId, String cmdStr, String cmdDes, String cmdDes2) {
		super(cmdStrId, cmdStr, cmdDes, cmdDes2);
	}
}
