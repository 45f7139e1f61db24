package com.zaltavo.jdx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 The superclass of the classes reverse engineered with JSON mappings. The values of their
 VIRTUAL_ATTRIB attributes are kept in a JSON object.
 */
public class JDX_JSONObject {
	public JSONObject jsonObject;

	public JDX_JSONObject() {
		jsonObject = new JSONObject();
	}

	public JDX_JSONObject(JSONObject jsonObject) throws JSONException {
		this.jsonObject = jsonObject;
	}
}
