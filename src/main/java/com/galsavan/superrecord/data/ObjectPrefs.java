/*
 * Stores any Serializable object in SharedPreferences: it Java-serializes the object and saves the
 * bytes as an uppercase hex string under a key, then reads it back the reverse way. writeObject
 * works with bytesToHex and readObject with hexToBytes, so a value is readable only if writeObject
 * wrote it. Read and write errors are printed; a read then gives null and a write is skipped.
 */
package com.galsavan.superrecord.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/* 序列化所用到的工具类 */
public class ObjectPrefs {

    /**
     * 从SharedPreferences中读取对象
     */
    public static Object readObject(Context context, String preFile, String key) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(preFile, Context.MODE_PRIVATE);// 读取
            // A missing key, an empty string, or a stream or class error all give null.
            if (sharedPreferences.contains(key)) {
                String hex = sharedPreferences.getString(key, "");
                if (TextUtils.isEmpty(hex)) {
                    return null;
                } else {
                    byte[] bytes = hexToBytes(hex);
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    return ois.readObject();
                }

            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 字节数组转十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return null;

        if (bytes.length == 0)
            return "";

        // Each byte becomes exactly two characters: 0x0A gives 0A and -1 gives FF. The & 0xFF
        // stops sign extension, which would otherwise give ffffffff.
        StringBuffer buffer = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2) {
                buffer.append(0);
            }
            buffer.append(hex.toUpperCase());
        }
        return buffer.toString();
    }

    /**
     * 保存对象
     */
    public static void writeObject(Context context, Object object, String preFile, String key) {
        // Passing null stores the hex of a serialized null reference, which readObject turns back
        // into null; this is how saveUser(context, null) clears the user. An object that can't be
        // serialized throws an IOException, and nothing is stored.
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(preFile, Context.MODE_PRIVATE).edit(); // 存储
            // 创建字节输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 创建对象输出流，并封装字节流
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // 将对象写入字节流
            oos.writeObject(object);
            // 将字节流编码成十六进制字符串
            editor.putString(key, bytesToHex(baos.toByteArray()));
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] hexToBytes(String hex) {
        // Lowercase input is accepted because it is uppercased first; an odd length or any non-hex
        // character gives null.
        hex = hex.toUpperCase().trim();
        if (hex.length() % 2 != 0)
            return null;

        byte[] bytes = new byte[hex.length() / 2];
        // Each pass reads two characters, because i moves once inside the body and once in the
        // loop header, so i / 2 after the increment is the pair's index. For example, "1F" gives 1
        // * 16 + 15 = 31.
        for (int i = 0; i < hex.length(); i++) {
            int ch = hex.charAt(i);
            if ((ch >= 48) && (ch <= 57)) {
                ch -= 48;
            } else if ((ch >= 65) && (ch <= 70)) {
                ch = ch - 65 + 10;
            } else {
                return null;
            }
            int high = ch * 16;
            ch = hex.charAt(++i);
            if ((ch >= 48) && (ch <= 57)) {
                ch -= 48;
            } else if ((ch >= 65) && (ch <= 70)) {
                ch = ch - 65 + 10;
            } else {
                return null;
            }
            ch += high;
            bytes[(i / 2)] = ((byte) ch);
        }
        return bytes;
    }
}
