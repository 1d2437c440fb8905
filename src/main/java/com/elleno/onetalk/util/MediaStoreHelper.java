/*
 * Searches and reads external-storage files through MediaStore. query builds a SELECT clause from
 * the optional filter sections "type", "mime", "date" and "keyword", always adds size>0, sorts
 * newest first and pages with "from" and "count". It returns one entry per row with id, title,
 * mime, size and date. read opens a file by id and returns its mime type and Base64 content.
 */
package com.elleno.onetalk.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.elleno.app.CoreActivity;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * MediaStore辅助类
 */
public class MediaStoreHelper {
    /**
     * 查找文件
     */
    public static JsonModal query(JsonModal filter){
        // Holds the list of row entries; it stays empty if the query yields nothing.
        JsonModal result = new JsonModal(true);
        Cursor cursor;
        // Column order here fixes the cursor indexes 0–4 read in the row loop.
        String[] aliass = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_ADDED,
        };
        // The external Files collection covers every media type, so the type filter is what
        // narrows it.
        Uri uris = MediaStore.Files.getContentUri("external");
        StringBuilder where = new StringBuilder();
        ArrayList<String> params = new ArrayList<String>();
        StringBuilder tmp;
        boolean ref;
        String keyword;

        // do/while(false) lets break skip a section when its key is absent. The calls between
        // asModal and pop read that section's entries.
        do{ //仅支持图片，视频
            if(null == filter.asModal("type"))
                break;
            // ref turns true only once a second term is added, so a single term is written without
            // parentheses.
            ref = false;
            tmp = new StringBuilder();
            for(int i = 0; i < filter.length(); i++){
                // Type 1 means images and 2 videos; other values add nothing. For example [1,2]
                // gives (media_type=? OR media_type=?).
                switch(filter.optInt(i)){
                    case 1:
                        params.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
                        if(tmp.length() > 0){ ref = true; tmp.append(" OR "); }
                        tmp.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                        tmp.append("=?");
                        break;
                    case 2:
                        params.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
                        if(tmp.length() > 0){ ref = true; tmp.append(" OR "); }
                        tmp.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                        tmp.append("=?");
                        break;
                }
            }
            filter.pop();
            // The type section comes first, so it needs no leading AND.
            if(ref){ where.append('('); where.append(tmp); where.append(')');}
            else{ where.append(tmp); }
        }while(false);

        // Each MIME string is bound as a parameter, and the strings are ORed together and ANDed
        // with the earlier sections.
        do{ //多个MIME
            if(null == filter.asModal("mime"))
                break;
            ref = false;
            tmp = new StringBuilder();
            for(int i = 0; i < filter.length(); i++){
                // The placeholder and the parameter are added in the same order, which keeps
                // binding aligned.
                params.add(filter.optString(i));
                if(tmp.length() > 0){ ref = true; tmp.append(" OR "); }
                tmp.append(MediaStore.Files.FileColumns.MIME_TYPE);
                tmp.append("=?");
            }
            filter.pop();
            if(where.length() > 0){ where.append(" AND "); }
            if(ref){ where.append('('); where.append(tmp); where.append(')');}
            else{ where.append(tmp); }
        }while(false);

        // Dates are strings of 14 digits: 4 year, then 2 each for month, day, hour and minute,
        // then seconds. Each bound is added only when present.
        do{ //时间段
            if(null == filter.asModal("date"))
                break;
            // Index 0 is the lower bound and index 1 the upper, both inclusive.
            keyword = filter.optString(0);//开始时间
            if(keyword != null){
                if(where.length() > 0){ where.append(" AND "); }
                // The legacy Date constructor needs year minus 1900 and a 0-based month, and it
                // reads the fields in the default time zone.
                java.util.Date date = new java.util.Date(
                        Integer.parseInt(keyword.substring(0, 4)) - 1900,
                        Integer.parseInt(keyword.substring(4, 6)) - 1,
                        Integer.parseInt(keyword.substring(6, 8)),
                        Integer.parseInt(keyword.substring(8, 10)),
                        Integer.parseInt(keyword.substring(10, 12)),
                        Integer.parseInt(keyword.substring(12)));
                Logger.c(".......... " + date);
                // Divided by 1000 because DATE_ADDED is stored in seconds.
                params.add(String.valueOf(date.getTime() / 1000));
                where.append(MediaStore.Files.FileColumns.DATE_ADDED);
                where.append(">=?");
            }
            keyword = filter.optString(1);//结束时间
            if(keyword != null){
                if(where.length() > 0){ where.append(" AND "); }
                java.util.Date date = new java.util.Date(
                        Integer.parseInt(keyword.substring(0, 4)) - 1900,
                        Integer.parseInt(keyword.substring(4, 6)) - 1,
                        Integer.parseInt(keyword.substring(6, 8)),
                        Integer.parseInt(keyword.substring(8, 10)),
                        Integer.parseInt(keyword.substring(10, 12)),
                        Integer.parseInt(keyword.substring(12)));
                params.add(String.valueOf(date.getTime() / 1000));
                where.append(MediaStore.Files.FileColumns.DATE_ADDED);
                where.append("<=?");
            }
            filter.pop();
        }while(false);

        // Keywords are matched against TITLE and ORed together. Unlike the other sections they are
        // inlined rather than bound.
        do{ //多个关键字
            if(null == filter.asModal("keyword"))
                break;
            ref = false;
            tmp = new StringBuilder();
            for(int i = 0; i < filter.length(); i++){
                if(tmp.length() > 0){ ref = true; tmp.append(" OR "); }
                tmp.append(MediaStore.Files.FileColumns.TITLE);
                // The keyword sits between % wildcards, so any title containing it matches.
                tmp.append(" LIKE '%");
                keyword = filter.optString(i);
                // Quotes are doubled for the SQL literal, and then %, _, [, ], \ get a backslash.
                // For example it's_a becomes it''s\_a.
                keyword = keyword.replace("'", "''"); //处理单引号
                //"100%" => "100\%"
                keyword = keyword.replaceAll("[%_\\[\\]\\\\]","\\\\$0"); //处理LIKE特殊字符
                tmp.append(keyword);
                tmp.append("%' ESCAPE '\\'");
            }
            filter.pop();
            if(where.length() > 0){ where.append(" AND "); }
            if(ref){ where.append('('); where.append(tmp); where.append(')');}
            else{ where.append(tmp); }
        }while(false);
        // The size>0 term is always present, so the selection is never empty.
        if(where.length() > 0){ where.append(" AND "); }
        where.append(MediaStore.Files.FileColumns.SIZE);
        where.append(">0");

        // from is the rows to skip, and count defaults to 10.
        int skip = filter.optInt("from");
        int top = filter.optInt("count", 10);
        String sort = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        // Uses the activity returned by getActivity(-1) for its content resolver.
        ContentResolver resolver = CoreActivity.getActivity(-1).getContentResolver();
        cursor = resolver.query(uris, aliass, where.toString(), params.toArray(new String[params.size()]), sort);
        if(cursor == null) return result;
        // If skip is past the last row, the cursor lands after the end and the result stays empty.
        if(skip > 0) cursor.moveToPosition(skip);
        else cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            // top counts down the page size; for example from 5 and count 10 return rows 5 to 14
            // when enough rows exist.
            if(top-- <= 0) break;
            // Each row becomes one entry, filled between push and pop.
            result.push(false);
            result.put("id", cursor.getLong(0));
            result.put("title", cursor.getString(1));
            result.put("mime", cursor.getString(2));
            result.put("size", cursor.getLong(3));
            // Seconds are turned back into milliseconds and formatted as 14 digits, the same shape
            // the date filter takes.
            result.put("date", String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", cursor.getLong(4) * 1000));
            result.pop();
            cursor.moveToNext();//跳到下一条
        }
        cursor.close();
        return result;
    }
    /**
     * 读取文件内容
     */
    public static JsonModal read(long id){
        // id is always returned; mime and data are added only as far as the read gets before any
        // failure.
        JsonModal result = new JsonModal(false);
        result.put("id", id);
        Uri uris = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
        CoreActivity main = CoreActivity.getActivity(-1);
        try {
            InputStream is;
            byte[] data;
            String param;
            // The type is resolved from the content URI built from the external collection and the
            // id.
            result.put("mime", main.getContentResolver().getType(uris));
            is = main.getContentResolver().openInputStream(uris);
            // The whole file is read into memory before encoding.
            data = DataUtil.readFrom(is);
            // NO_WRAP keeps the Base64 text on one line.
            param = Base64.encodeToString(data, Base64.NO_WRAP);
            result.put("data", param);
        } catch (Exception e) {
            // Failures are only logged, and the caller gets the partial result.
            main.log.d("open error", e);
        }
        return result;
    }
}
