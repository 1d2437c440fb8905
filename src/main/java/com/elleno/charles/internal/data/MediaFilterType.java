/*
 * Enumerates the five entry kinds that a media list can be filtered to.
 */
package com.elleno.charles.internal.data;

/**
 * The kind of entries a list shows: media of one type, documents, or folders and their files.
 */
public enum MediaFilterType {
    IMAGE, VIDEO, AUDIO, DOCUMENT, FOLDER
}
