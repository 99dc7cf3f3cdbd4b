package com.quavevex.dataStorage;

public class ConfigValue {
	private String mstrName;
	private String mstrValue;
	private String mstrType;

	// Type
	public enum Type
    {
		INTEGER, STRING, BOOLEAN, LONG		
    }
	
	public ConfigValue(String strName, String strValue, String valueType){
		mstrName = strName;
		mstrValue = strValue;
		mstrType = valueType;		
	}
	
	public String getName() {
		return mstrName;
	}
	public void setName(String mstrName) {
		this.mstrName = mstrName;
	}
	public String getValue() {
		return mstrValue;
	}
	public void setValue(String mstrValue) {
		this.mstrValue = mstrValue;
	}
	public String getValueType() {
		return mstrType;
	}
	public void setValueType(String valueType) {
		this.mstrType = valueType;
	}
	
	@Override
	public String toString(){
		return this.mstrValue;
	}
}
