/*
 * Adds a typed payload object to ApiResponse's code and result; the package-private no-argument
 * constructor leaves code 0 and both result and object null.
 */
package com.elvator.game.DTO;

public class DataResponse<T> extends ApiResponse{
	T object;

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}
	
	DataResponse() { }
	
	public DataResponse(int code, String result) {
		super(code, result);
	}
	
	public DataResponse(int code, String result, T object) {
		super(code, result);
		this.object = object;
	}
	
}
