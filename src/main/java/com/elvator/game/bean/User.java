/*
 * Mutable JavaBean for one account's profile: login name, contact and identity details, level and
 * growth value, gender, account state, timestamps and cloud-space use. Every field is private and
 * reached through a plain getter and setter with no validation. There are two exceptions:
 * getGender substitutes Gender.SECRET when no gender is set, and hasEmergencyContact reports
 * whether the contact string is non-empty. The hasPw flag is declared among the setters rather
 * than with the other fields, but otherwise behaves like them.
 */
package com.elvator.game.bean;

import android.text.TextUtils;

import com.elvator.game.enumerate.Gender;

/**
 * A new User holds null strings, zero numbers and false flags until the setters are called.
 */
public class User {
	private int id;
	private String loginname;
	private String area;
	private String password;
	private String openid;
	private String birthday;
	private String tel;
	private String email;
	private String nickName;
	private String icon;
	private int level;
	private int growthValue;
	/**
	 * 是否是vs用户
	 */
	private boolean vs;
	private AccountState state;
	private int idAge;
	private String identifyName;
	private String identifyId;
	private long cdate;
	private long nickNameChangeTime;
	private Gender gender;
	private long useCloudSpace;
	private String emergencyContact;
	private long lastUpdateIconDate;
	private String lastToken;

	public String getArea() {
		return area;
	}

	public String getBirthday() {
		return birthday;
	}

	public long getCdate() {
		return cdate;
	}

	public String getEmail() {
		return email;
	}
	
	public String getEmergencyContact() {
		return emergencyContact;
	}

	public Gender getGender() {
		// A null gender reads as SECRET, so this getter never returns null, even after
		// setGender(null).
		if(gender == null) {
			return Gender.SECRET;
		}
		return gender;
	}

	public int getGrowthValue() {
		return growthValue;
	}

	public String getIcon() {
		return icon;
	}

	public int getId() {
		return id;
	}

	public int getIdAge() {
		return idAge;
	}

	public String getIdentifyId() {
		return identifyId;
	}

	public String getIdentifyName() {
		return identifyName;
	}

	public String getLastToken() {
		return lastToken;
	}

	public long getLastUpdateIconDate() {
		return lastUpdateIconDate;
	}

	public int getLevel() {
		return level;
	}

	public String getLoginname() {
		return loginname;
	}

	public String getNickName() {
		return nickName;
	}

	public long getNickNameChangeTime() {
		return nickNameChangeTime;
	}

	public String getOpenid() {
		return openid;
	}

	public String getPassword() {
		return password;
	}

	public AccountState getState() {
		return state;
	}

	public String getTel() {
		return tel;
	}

	public long getUseCloudSpace() {
		return useCloudSpace;
	}

	public boolean hasEmergencyContact() {
		// TextUtils.isEmpty treats both null and an empty string as empty, so either one makes
		// this return false.
		return !TextUtils.isEmpty(emergencyContact);
	}
	
	public boolean isHasPw() {
		// Reads the hasPw field declared beside its setter; it is false until setHasPw(true) is
		// called.
		return hasPw;
	}
	
	public boolean isVs() {
		return vs;
	}

	public void setArea(String area) {
		this.area = area;
	}
	
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	
	public void setCdate(long cdate) {
		this.cdate = cdate;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setEmergencyContact(String emergencyContact) {
		this.emergencyContact = emergencyContact;
	}
	
	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void setGrowthValue(int growthValue) {
		this.growthValue = growthValue;
	}
	/**
	 * Declared here among the setters; like the other fields it starts at its default value,
	 * false.
	 */
	private boolean hasPw;

	public void setHasPw(boolean hasPw) {
		this.hasPw = hasPw;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public void setIdAge(int idAge) {
		this.idAge = idAge;
	}

	public void setIdentifyId(String identifyId) {
		this.identifyId = identifyId;
	}

	public void setIdentifyName(String identifyName) {
		this.identifyName = identifyName;
	}

	public void setLastToken(String lastToken) {
		this.lastToken = lastToken;
	}

	public void setLastUpdateIconDate(long lastUpdateIconDate) {
		this.lastUpdateIconDate = lastUpdateIconDate;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setNickNameChangeTime(long nickNameChangeTime) {
		this.nickNameChangeTime = nickNameChangeTime;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public void setState(AccountState state) {
		this.state = state;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setUseCloudSpace(long useCloudSpace) {
		this.useCloudSpace = useCloudSpace;
	}

	public void setVs(boolean vs) {
		this.vs = vs;
	}

}
