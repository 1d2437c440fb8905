/*
 * Adds nothing to AuxiActivity; it exists as a separate activity class.
 */
package com.elleno.onetalk.app;

public class FullRotateActivity extends AuxiActivity {
}
