// Stand-in for vivo push's UPSNotificationMessage: a clicked notification, of which the code reads nothing.
package com.vivo.push.model;

public class UPSNotificationMessage {
}
