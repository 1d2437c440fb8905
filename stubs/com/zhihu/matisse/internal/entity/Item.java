// Stand-in for Matisse (com.zhihu.matisse, the modified copy the app calls): one medium (id, uri, MIME type,
// size, duration). Media-store rows (id >= 0) get a content uri; rows the app makes itself carry their uri
// in the display-name column (AlbumFactory.ALBUM_MEDIA_COLUMNS).
package com.zhihu.matisse.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zhihu.matisse.MimeType;

public class Item implements Parcelable {
    public long id;
    public final String mimeType;
    public Uri uri;
    public long size;
    public long duration; // ms

    public Item(long id, String uri, String mimeType, long size, long duration) {
        this.id = id;
        this.mimeType = mimeType;
        this.uri = Uri.parse(uri);
        this.size = size;
        this.duration = duration;
    }

    public Item(String uri, String mimeType, long size, long duration) {
        this(-2L, uri, mimeType, size, duration);
    }

    private Item(long id, Uri uri, String mimeType, long size, long duration) {
        this.id = id;
        this.mimeType = mimeType;
        this.uri = uri;
        this.size = size;
        this.duration = duration;
    }

    public static Item valueOf(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("_display_name"));
        String mime = cursor.getString(cursor.getColumnIndex("mime_type"));
        long size = cursor.getLong(cursor.getColumnIndex("_size"));
        int durationColumn = cursor.getColumnIndex("duration");
        // A missing or null duration column gives 0 here; Matisse's own valueOf reads the duration
        // column with no such check.
        long duration = durationColumn < 0 || cursor.isNull(durationColumn) ? 0 : cursor.getLong(durationColumn);
        Uri uri = name != null && name.contains("://") ? Uri.parse(name) : contentUri(id, mime);
        return new Item(id, uri, mime, size, duration);
    }

    private static Uri contentUri(long id, String mime) {
        Uri base;
        if (MimeType.isImage(mime)) base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        else if (MimeType.isVideo(mime)) base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else base = MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(base, id);
    }

    /** The media-store uri of this item (its own uri for an item the app made). */
    public Uri getContentUri() {
        return id >= 0 ? contentUri(id, mimeType) : uri;
    }

    public boolean isImage() {
        return MimeType.isImage(mimeType);
    }

    public boolean isVideo() {
        return MimeType.isVideo(mimeType);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Item)) return false;
        Item other = (Item) obj;
        return id == other.id && TextUtils.equals(mimeType, other.mimeType)
                && (uri == null ? other.uri == null : uri.equals(other.uri))
                && size == other.size && duration == other.duration;
    }

    @Override
    public int hashCode() {
        int result = Long.valueOf(id).hashCode();
        if (mimeType != null) result = 31 * result + mimeType.hashCode();
        if (uri != null) result = 31 * result + uri.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeParcelable(uri, 0);
        dest.writeLong(size);
        dest.writeLong(duration);
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            long id = source.readLong();
            String mime = source.readString();
            Uri uri = source.readParcelable(Uri.class.getClassLoader());
            return new Item(id, uri, mime, source.readLong(), source.readLong());
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
