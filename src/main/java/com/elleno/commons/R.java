package com.elleno.commons;

/**
 * 资源文件
 */
public final class R {
	
	private R(){}
	
}
