/*
 * Holds a numeric code and a result string, plus a separate long cn value, filled through the
 * two-argument constructor or the setters; DataResponse adds a payload to it.
 */
package com.elvator.game.DTO;

public class ApiResponse {
	protected String result;

	protected int code;

	long cn;

	public long getCn() {
		return cn;
	}

	public int getCode() {
		return code;
	}

	public String getResult() {
		return result;
	}

	public void setCn(long cn) {
		this.cn = cn;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setResult(String result) {
		this.result = result;
	}

	@Override
	public String toString() {
		// cn is left out of this text form; only result and code appear.
		return "ApiResponse [result=" + result + ", code=" + code + "]";
	}
	
	public ApiResponse() { }
	
	public ApiResponse(int code, String result) {
		this.result = result;
		this.code = code;
	}

}
