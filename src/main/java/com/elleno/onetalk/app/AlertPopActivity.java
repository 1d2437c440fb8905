/*
 * Behaves exactly like AlertActivity, adding nothing, but is registered as its own activity class.
 */
package com.elleno.onetalk.app;

public class AlertPopActivity extends AlertActivity {
}
