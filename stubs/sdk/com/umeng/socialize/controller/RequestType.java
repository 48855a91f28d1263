// Stand-in for the Umeng social share library (com.umeng.socialize): kind of service asked for.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
