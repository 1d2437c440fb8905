package com.elleno.charles.internal.data;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class MediaItem implements Parcelable {

    public long id;
    public String name;
    public String mimeType;
    public long size;
    public long time;
    public Uri uri;
    /**
     * Only VIDEO and AUDIO rows from valueOf carry a real duration; every other branch passes 0.
     */
    public long duration = 0;
    public MediaFilterType mediaType;

    public MediaItem(long id, String name, String mimeType, long size,
                     long time, Uri uri, long duration, MediaFilterType mediaType) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
        this.time = time;
        this.uri = uri;
        this.duration = duration;
        this.mediaType = mediaType;
    }

    /**
     * Reads long, string, string, long, long, Uri, long, enum string, mirroring writeToParcel;
     * changing the order or types on one side requires the same change on the other.
     */
    public MediaItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        mimeType = in.readString();
        size = in.readLong();
        time = in.readLong();
        uri = in.readParcelable(Uri.class.getClassLoader());
        duration = in.readLong();
        // The string must exactly match a MediaFilterType constant name, or valueOf throws
        // IllegalArgumentException; a null string throws NullPointerException.
        mediaType = MediaFilterType.valueOf(in.readString());
    }

    /**
     * Android's Parcelable machinery looks up this static field to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * Two items with the same id, mime type, uri and size are equal even if their names, times or
     * types differ; a null mime type or uri matches only another null.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof MediaItem)) {
            return false;
        }

        MediaItem other = (MediaItem) obj;

        boolean equals = id == other.id;
        equals = equals && (mimeType != null && mimeType.equals(other.mimeType) ||
                (mimeType == null && other.mimeType == null));
        equals = equals && (uri != null && uri.equals(other.uri) ||
                (uri == null && other.uri == null));
        equals = equals && size == other.size;

        return equals;
    }

    /**
     * Uses the same four fields as equals, so equal items hash equally; for id 5 the start value
     * is 31 + 5 = 36, since Long.hashCode of a small positive value is the value itself.
     */
    @Override
    public int hashCode() {
        int result = 31 + Long.valueOf(id).hashCode();
        // A null mime type leaves the running hash unchanged
        if (mimeType != null) {
            result = 31 * result + mimeType.hashCode();
        }
        result = 31 * result + uri.hashCode();
        result = 31 * result + Long.valueOf(size).hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeLong(time);
        // Flags 0 is paired with readParcelable using Uri's class loader in the Parcel
        // constructor.
        dest.writeParcelable(uri, 0);
        dest.writeLong(duration);
        // Writes the enum's string form, which the Parcel constructor parses back with valueOf.
        dest.writeString(mediaType.toString());
    }

    public static MediaItem valueOf(Cursor cursor, MediaFilterType mediaType) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.
                Files.FileColumns._ID));

        MediaItem mediaItem;

        if (mediaType == MediaFilterType.IMAGE) {
            mediaItem = new MediaItem(id,
                    cursor.getString(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.TITLE)),
                    cursor.getString(cursor.getColumnIndex
                            (MediaStore.MediaColumns.MIME_TYPE)),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.MediaColumns.SIZE)),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.DATE_ADDED)),
                    ContentUris.withAppendedId(MediaStore.Images.
                            Media.EXTERNAL_CONTENT_URI, id),
                    0,
                    mediaType
            );
        } else if (mediaType == MediaFilterType.VIDEO) {
            // Same columns as the image branch, plus the video duration column, with the URI built
            // on the video table.
            mediaItem = new MediaItem(id,
                    cursor.getString(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.TITLE)),
                    cursor.getString(cursor.getColumnIndex
                            (MediaStore.MediaColumns.MIME_TYPE)),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.MediaColumns.SIZE)),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.DATE_ADDED)),
                    ContentUris.withAppendedId(MediaStore.
                            Video.Media.EXTERNAL_CONTENT_URI, id),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.Video.VideoColumns.DURATION)),
                    mediaType
            );
        } else if (mediaType == MediaFilterType.AUDIO) {
            mediaItem = new MediaItem(id,
                    cursor.getString(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.TITLE)),
                    cursor.getString(cursor.getColumnIndex
                            (MediaStore.MediaColumns.MIME_TYPE)),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.MediaColumns.SIZE)),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.DATE_ADDED)),
                    ContentUris.withAppendedId(MediaStore.Audio.
                            Media.EXTERNAL_CONTENT_URI, id),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.Audio.AudioColumns.DURATION)),
                    mediaType
            );
        } else if (mediaType == MediaFilterType.DOCUMENT) {
            // Documents are addressed through the generic Files table on the "external" volume,
            // with no duration.
            mediaItem = new MediaItem(id,
                    cursor.getString(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.TITLE)),
                    cursor.getString(cursor.getColumnIndex
                            (MediaStore.MediaColumns.MIME_TYPE)),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.MediaColumns.SIZE)),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.DATE_ADDED)),
                    ContentUris.withAppendedId(MediaStore.Files.
                            getContentUri("external"), id),
                    0,
                    mediaType
            );
        } else {
            // Folder cursor rows keep the absolute file path in the mime type column
            mediaItem = new MediaItem(id,
                    cursor.getString(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.TITLE)),
                    "",
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.MediaColumns.SIZE)),
                    cursor.getLong(cursor.getColumnIndex
                            (MediaStore.Files.FileColumns.DATE_ADDED)),
                    Uri.parse("file://" + cursor.getString(
                            cursor.getColumnIndex
                                    (MediaStore.MediaColumns.MIME_TYPE))),
                    0,
                    mediaType
            );
        }

        // Each branch assigns mediaItem, so a non-null item is always returned.
        return mediaItem;
    }
}
