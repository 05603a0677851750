/*
 * Holds one protocol message as a command id plus an optional byte body, and maps command ids to
 * readable names for logging. The decoder builds a Packet from each framed message and the encoder
 * writes one out, and both log it through toString. A static name table, filled when the class
 * loads, is shared by every instance and read only through commandName by toString. Reads through
 * byteAt and intAt are checked against bodyLength, so positions past it yield 0 instead of
 * touching body.
 */
package net.renvatec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// networking packet wrapper
public class Packet {
	
	/**
	 * Pairs a name with an id only so the table below can be written as a list; the names are
	 * copied into commandNames and the entries are then dropped.
	 */
	public static class CommandEntry {
		String name;
		int id;
		
		public CommandEntry(String s, int i) {
			name = s;
			id = i;
		}
	}
	
	private boolean ready = false;
	// command id and body bytes
	public int cmdId; // command id
	/**
	 * Set by every constructor; packets without data keep body null, and the encoder sizes its
	 * output from body.length rather than from this field.
	 */
	public int bodyLength; // body length
	public byte[] body;

	/**
	 * Shared by all packets and filled by the static block when the class loads.
	 */
	public static HashMap<Integer, String> commandNames = new HashMap<Integer, String>();
	
    static {
        initCommandNames();
    }
	
    /**
     * For example, 23 gives "NotifyStatusChange", while 24 has no entry and gives "InvalidCmdId".
     */
    private String commandName(int i) {
		String str = commandNames.get(i);
		return str == null ? "InvalidCmdId" : str;
	}

	/**
	 * Builds the id and name pairs in a list first, then copies them into the map in list order.
	 */
	public static void initCommandNames() {
        ArrayList<CommandEntry> questionList = new ArrayList<CommandEntry>();
        questionList.add(new CommandEntry("DummyCommand", 0));
        questionList.add(new CommandEntry("NotifyStatusChange", 23));
        questionList.add(new CommandEntry("NickNameChangeRequest", 100));
        questionList.add(new CommandEntry("NickNameChangeResponse", 101));
        questionList.add(new CommandEntry("NotifyGameStart", 103));
        // Some ids carry two names joined by a comma, so toString shows both for that id; 104
        // prints as "AskHostRequest, NotifyGameStep".
        questionList.add(new CommandEntry("AskHostRequest, NotifyGameStep", 104));
        questionList.add(new CommandEntry("AskHostResponse, WinWinRequest", 105));
        questionList.add(new CommandEntry("NotifyHost, WinWinResponse", 106));
        questionList.add(new CommandEntry("NotifyOutCard, StepBackRequest", 107));
        questionList.add(new CommandEntry("StepBackResponse", 108));
        questionList.add(new CommandEntry("NotifyGiveUp", 109));
        questionList.add(new CommandEntry("NotifyWinner", 110));
        questionList.add(new CommandEntry("RequestRelogin", 200));
        questionList.add(new CommandEntry("TestCaseInput", 111));
        questionList.add(new CommandEntry("TestCaseOutput", 112));
        
        // Ids from 500 up use REQUEST/RESPONSE names, often with the response one above the
        // request, as 702 and 703; not all pairs follow that, as 514 and 516 or 595 and 602 show.
        questionList.add(new CommandEntry("FINISH_GAME_RESPONSE"        , 565));
        questionList.add(new CommandEntry("BROADCAST_RESPONSE"       , 572));
        questionList.add(new CommandEntry("SOMEONE_GETIN_OR_LEAVE_TABLE_RESPONSE"	, 558));
        questionList.add(new CommandEntry("GET_REWARD_REQUEST"       , 579));
        questionList.add(new CommandEntry("GET_REWARD_RESPONSE"       , 580));
        questionList.add(new CommandEntry("CDK_REDEEM_REQUEST"				, 702));
        questionList.add(new CommandEntry("CDK_REDEEM_RESPONSE"				, 703));
        questionList.add(new CommandEntry("POINT_EXCHANGE_INFO_REQUEST" , 730));
        questionList.add(new CommandEntry("POINT_EXCHANGE_INFO_RESPONSE" , 731));
        questionList.add(new CommandEntry("POINT_EXCHANGE_REQUEST" , 732));
        questionList.add(new CommandEntry("POINT_EXCHANGE_RESPONSE" , 733));
        
        questionList.add(new CommandEntry("GET_RANKLIST_REQUEST"     , 587));
        questionList.add(new CommandEntry("GET_RANKLIST_RESPONSE"       , 588));
        questionList.add(new CommandEntry("LOGOUT_GAME"       , 567));
        
        questionList.add(new CommandEntry("CANCEL_READY_REQUEST"       , 514));
        questionList.add(new CommandEntry("CANCEL_READY_RESPONSE"       , 516));
        
        questionList.add(new CommandEntry("GET_MY_INFO_REQUEST"       , 589));
        questionList.add(new CommandEntry("GET_MY_INFO_RESPONSE"       , 590));
        
        
        questionList.add(new CommandEntry("GET_IN_SHOP_REQUEST"       , 591));
        questionList.add(new CommandEntry("GET_IN_SHOP_RESPONSE"       , 592));
        questionList.add(new CommandEntry("ADD_ROBOT_REQUEST"       , 593));
        questionList.add(new CommandEntry("ADD_ROBOT_RESPONSE"       , 594));
        
        questionList.add(new CommandEntry("UPDATE_COMM_DATA_REQUEST"       , 595));
        questionList.add(new CommandEntry("UPDATE_COMM_DATA_RESPONSE"       , 602));
        
        questionList.add(new CommandEntry("GET_COMM_DATA_REQUEST"       , 596));
        questionList.add(new CommandEntry("GET_COMM_DATA_RESPONSE"       , 597));
        
        questionList.add(new CommandEntry("GET_ALL_PLAYER_REQUEST"       , 600));
        questionList.add(new CommandEntry("GET_ALL_PLAYER_REPONSE"       , 601));
        
        questionList.add(new CommandEntry("RESET_PLAYER_PASSWORD_REQUEST"       , 598));
        questionList.add(new CommandEntry("RESET_PLAYER_PASSWORD_RESPONSE"       , 599));
        
        questionList.add(new CommandEntry("GET_IN_ROOM_REQUEST" 			, 503));
        questionList.add(new CommandEntry("GET_IN_ROOM_RESPONSE" 			, 504));
        questionList.add(new CommandEntry("LEAVE_ROOM_REQUEST"				, 551));
        questionList.add(new CommandEntry("LEAVE_ROOM_RESPONSE"				, 552));
        questionList.add(new CommandEntry("LEAVE_TABLE_REQUEST"				, 519));
        questionList.add(new CommandEntry("LEAVE_TABLE_RESPONSE"			, 520));
        // 565 was already added above with the same name, so this put leaves the map unchanged.
        questionList.add(new CommandEntry("FINISH_GAME_RESPONSE"            , 565));
        questionList.add(new CommandEntry("GET_IN_THE_EXIST_ROOM_REQUEST"	, 511));
        questionList.add(new CommandEntry("GET_IN_THE_EXIST_ROOM_RESPONSE"	, 512));
        questionList.add(new CommandEntry("CREATE_TEMPORARY_ROOM_REQUEST"	, 505));
        questionList.add(new CommandEntry("CREATE_TEMPORARY_ROOM_RESPONSE"	, 506));
        questionList.add(new CommandEntry("VIP_CREATE_PERMANENT_ROOM_REQUEST",
        		507));
        questionList.add(new CommandEntry("VIP_CTEATE_PERMANENT_ROOM_RESPONSE"
        		, 508));
        questionList.add(new CommandEntry("VIP_GET_IN_SELF_ROOM_REQUESET"	
        		, 509));
        questionList.add(new CommandEntry("VIP_GET_IN_SELF_ROOM_RESPONSE"	
        		, 510));
        questionList.add(new CommandEntry("BUY_SOMETHING_IN_STORE_REQUEST"	, 521));
        questionList.add(new CommandEntry("BUY_SOMETHING_IN_STORE_RESPONSE"	, 522));
        questionList.add(new CommandEntry("TableChat"	, 9));//TABLE_CHAT	
        questionList.add(new CommandEntry("VIP_T_SOMEBODY_REQUEST"	, 517));
        questionList.add(new CommandEntry("VIP_T_SOMEBODY_RESPONSE"	, 518));
        questionList.add(new CommandEntry("ALL_TEMP_ROOM_REQUEST"	, 606));//ALL_TEMP_ROOM_REQUEST	
        questionList.add(new CommandEntry("ALL_TEMP_ROOM_RESPONSE"	, 607));//ALL_TEMP_ROOM_RESPONSE
        questionList.add(new CommandEntry("ALL_VIP_ROOM_REQUEST"	, 604));//ALL_VIP_ROOM_REQUEST	
        questionList.add(new CommandEntry("ALL_VIP_ROOM_RESPONSE"	, 605));//ALL_VIP_ROOM_RESPONSE	
        questionList.add(new CommandEntry("GET_READY_REQUEST"	, 513));//GET_READY_REQUEST	
        questionList.add(new CommandEntry("LOGIN_GAME_REQUEST"	, 608));//LOGIN_GAME_REQUEST	
        questionList.add(new CommandEntry("LOGIN_GAME_RESPONSE"	, 609));//LOGIN_GAME_RESPONSE	
        questionList.add(new CommandEntry("USE_SOMETHING_REQUEST", 612));//USE_SOMETHING_REQUEST
        questionList.add(new CommandEntry("USE_SOMETHING_RESPONSE"	, 613));//USE_SOMETHING_RESPONSE	
        questionList.add(new CommandEntry("TABLE_QUERY_REQUEST"	, 610));//TABLE_QUERY_REQUEST	
        questionList.add(new CommandEntry("TABLE_QUERY_RESPONSE", 611));//TABLE_QUERY_RESPONSE
        questionList.add(new CommandEntry("OTHER_GET_IN_TABLE_RESPONSE",
        		614/*other_get_in_table_response*/));
        questionList.add(new CommandEntry("OTHER_LEAVE_TABLE_RESPONSE", 
        		615/*other_leave_table_response*/));
        questionList.add(new CommandEntry("OTHER_CANCLE_READY_RESPONSE", 
        		617/*other_cancle_ready_response*/));
        questionList.add(new CommandEntry("OTHER_READY_RESPONSE", 
        		616/*other_ready_response*/));
        questionList.add(new CommandEntry("GET_READY_RESPONSE", 
        		515/*get_ready_response*/));
        questionList.add(new CommandEntry("RE_LOGIN_RESPONSE", 
        		603/*re_login_response*/));
        		
        questionList.add(new CommandEntry("LEAVE_TABLE_QUERY_ROOM_REPONSE", 
        		619/*leave_table_query_room_response*/));
        questionList.add(new CommandEntry("LEAVE_TABLE_QUERY_ROOM_REQUEST", 
        		618/*leave_table_query_room_request*/));
        questionList.add(new CommandEntry("MONEY_NOT_FIT_ROOM_RESPONSE", 
        		620/*money_not_fit_room_response*/));
        questionList.add(new CommandEntry("RE_LOGIN_REQUEST", 
        		544/*re_login_request*/));
        // 603 was already added above with the same name, so the map keeps a single entry for it.
        questionList.add(new CommandEntry("RE_LOGIN_RESPONSE", 
        		603/*re_login_response*/));
        questionList.add(new CommandEntry("BACK_TO_GAME_RESPONSE", 
        		621/*back_to_game_response*/));
        questionList.add(new CommandEntry("LOGIN_REQUEST", 
        		501/*login_request*/));
        questionList.add(new CommandEntry("LOGIN_RESPONSE", 
        		502/*login_response*/));
        
        questionList.add(new CommandEntry("GET_IN_TABLE_REQUEST", 
        		559/*get_in_table*/));
        questionList.add(new CommandEntry("GET_IN_TABLE_RESPONSE", 
        		560/*get_in_table*/));
        
        questionList.add(new CommandEntry("GET_IN_PACKAGE_REQUEST", 
        		547/*get_in_package*/));
        questionList.add(new CommandEntry("GET_IN_PACKAGE_RESPONSE", 
        		548/*get_in_package*/));
        
        questionList.add(new CommandEntry("CAN_CREATE_ROOM_REQUEST", 
        		630/*can_create_room*/));
        questionList.add(new CommandEntry("CAN_CREATE_ROOM_RESPONSE", 
        		631/*can_create_room*/));
        questionList.add(new CommandEntry("QUERY_RECORD_REQUEST", 
        		634/*query_record*/));
        questionList.add(new CommandEntry("QUERY_RECORD_RESPONSE", 
        		635/*query_record*/));
        
        questionList.add(new CommandEntry("RECHARGE_REQUEST", 
        		636/*recharge*/));
        questionList.add(new CommandEntry("RECHARGE_RESPONSE", 
        		637/*recharge*/));
        questionList.add(new CommandEntry("RECHARGE_TO_PLAYER_RESPONSE", 
        		638/*recharge*/));
        
        questionList.add(new CommandEntry("AUTO_OUT_CARD_REQUEST", 
        		639/*auto_out_card*/));
        questionList.add(new CommandEntry("AUTO_OUT_CARD_RESPONSE", 
        		640/*auto_out_card*/));
        
        questionList.add(new CommandEntry("START_GAME_CONFIRM", 
        		641/*start_game_confirm*/));
        
        questionList.add(new CommandEntry("CHECK_MY_MONEY_REQUEST", 
        		642/*check_my_money*/));
        questionList.add(new CommandEntry("CHECK_MY_MONEY_RESPONSE", 
        		643/*check_my_money*/));
        questionList.add(new CommandEntry("BACK_TO_SELECT_REQUEST", 
        		644/*back_to_select*/));
        questionList.add(new CommandEntry("BACK_TO_SELECT_RESPONSE", 
        		645/*back_to_select*/));
        
        questionList.add(new CommandEntry("CANCLE_AUTO_OUT_REQUEST", 
        		646/*cancle_auto_out*/));
        questionList.add(new CommandEntry("CANCLE_AUTO_OUT_RESPONSE", 
        		647/*cancle_auto_out*/));
        
        questionList.add(new CommandEntry("BACK_TO_NEXT_RESPONSE", 
        		648/*back_to_next*/));
        
        questionList.add(new CommandEntry("CHANGE_LOBBY_TYPE_REQUEST", 
        		649/*change_lobby_type*/));
        questionList.add(new CommandEntry("CHANGE_LOBBY_TYPE_RESPONSE", 
        		650/*change_lobby_type*/));
        
        //封号
        questionList.add(new CommandEntry("PLAYER_BANNED_RESPONSE", 
        		694/*player_banned*/));

        // put replaces any earlier name for the same id, so when an id is listed twice the later
        // entry's name is the one kept.
        for(CommandEntry entry : questionList){
        	commandNames.put(entry.id, entry.name);
        }		
	}

	/**
	 * Returns body[i] only when the body is at least i+1 bytes long, and 0 otherwise; with
	 * bodyLength 4, byteAt(3) gives body[3] and byteAt(4) gives 0. A real zero byte and an
	 * out-of-range read look the same to the caller.
	 */
	public byte byteAt(int i) { return bodyLength >= i + 1 ? body[i] : 0; }

	/**
	 * Reads a big-endian int at offset i only when four bytes fit within bodyLength; with
	 * bodyLength 8, intAt(4) reads bytes 4 to 7, while intAt(5) would need 9 bytes and returns 0.
	 */
	public int intAt(int i) { return bodyLength >= i + 4 ? ByteUtil.readIntAt(body, i) : 0; }

	@Override
	public String toString() {
		// Command name followed by the body bytes as signed values: id 23 with body {1, -1} gives
		// "NotifyStatusChange[1, -1]", and the same id without a body gives "NotifyStatusChange
		// [null]".
		return commandName(cmdId) + (body != null ? Arrays.toString(body) : " [null]");
	}
	
	// 没有数据
	public Packet(int cmdId) {
		// bodyLength 0 with a null body makes byteAt and intAt return 0 and lets the encoder send
		// only the length and command fields.
		this.cmdId = cmdId;
		bodyLength = 0;
		body = null;
	}
	
	// command with a 4-byte int body
	public Packet(int cmdId, int value) {
		// The value is stored big-endian, so intAt(0) returns it unchanged; for example, value 258
		// becomes body {0, 0, 1, 2}.
		this.cmdId = cmdId;
		this.bodyLength = 4;
		body = ByteUtil.toBytes(value);
	}
	
	/**
	 * One-byte body; byteAt(0) returns the given byte, and intAt(0) returns 0 because four bytes
	 * are not available.
	 */
	public Packet(int cmdId, byte name) {
		this.cmdId = cmdId;
		this.bodyLength = 1;
		body = new byte[1];
		body[0] = name;
	}
	
	/**
	 * The caller's array is cloned, so later changes to it do not reach this packet; for len 0 or
	 * below, body stays null whatever array was passed. bodyLength is taken from len, not from the
	 * array, so callers pass len equal to body.length, as the decoder does.
	 */
	public Packet(int cmdId, int len, byte[] body) {
		this.cmdId = cmdId;
		this.bodyLength = len;
		if (len > 0)
			this.body = body.clone();
		else
			this.body = null;
	}
	
}
