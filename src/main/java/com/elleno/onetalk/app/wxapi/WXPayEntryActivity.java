/*
 * Reuses WXEntryActivity's behaviour unchanged under a second activity class.
 */
package com.elleno.onetalk.app.wxapi;

public class WXPayEntryActivity extends WXEntryActivity {}
