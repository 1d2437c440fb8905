/*
 * AuxiActivity subclass with no added code; it inherits everything unchanged.
 */
package com.elleno.onetalk.app;

public class TransparentActivity extends AuxiActivity {
}
