/*
 * TaskActivity subclass with no added code, inheriting sleep tracking and port handling.
 */
package com.elleno.onetalk.app;

public class TransparentTaskActivity extends TaskActivity {
}
