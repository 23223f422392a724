package me.calrolix.mobile.sdk.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A photo tied to a claim, photo set and overlay, tracked through upload. getKey identifies its
 * slot.
 */
public class Photo implements Parcelable {

    /** Enum representing the current upload state for the given photo */
    public enum PhotoUploadStatus {
        /** This Photo hasn't been initialized for upload yet */
        NEW,
        /** This Photo is ready for upload */
        READY,
        /** This Photo was uploaded but hadn't been finalized yet */
        UPLOADED,
        /** This Photo was uploaded and has been finalized as well */
        FINISHED,
        /** This Photo failed upload */
        FAILED
    }

    /** Enum representing the given state of progress for the given photo used for UI updates */
    public enum ProgressState {
        /** This Photo is currently in the process of being uploaded */
        UPLOADING,
        /** This Photo has been uploaded */
        UPLOADED,
        /** This Photo didn't upload successfully */
        FAILED
    }

    /**
     * Uppercase digits. bytesToHex indexes this array with a 4-bit value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    final String TAG = "Photo";

    public HashMap<String, String> fields;
    public PhotoUploadStatus mStatus = PhotoUploadStatus.NEW;
    public String aws_photo_url;

    // Model Fields
    public int photo_id;
    public int mClaimId;
    public int mPhotoSetId;
    public int mOverlayId;
    public boolean mFailedUpload;
    public String mLocalUri;
    /**
     * Stays empty unless createShaHash reads a non-empty file.
     */
    public String mShaHash = "";
    public int mHardRetryAttempt = 0;
    public boolean mIsAdditional = false;

    public Photo() {}

    public Photo(int claimId, int photoSetId, int overlayId,
                 String localUri, boolean isAdditional) {
        mClaimId = claimId;
        mPhotoSetId = photoSetId;
        mOverlayId = overlayId;
        mLocalUri = localUri;
        mIsAdditional = isAdditional;
        // Hashes the file immediately, so the file at localUri should already exist.
        createShaHash();
    }

    /**
     * Reads the whole file into memory and stores its SHA-256 as 64 uppercase hex characters. A
     * missing, unreadable or empty file leaves mShaHash as it was; errors are only logged.
     */
    private void createShaHash() {
        boolean success = false;

        Uri fileUri = Uri.parse(mLocalUri);
        File f = new File(fileUri.getPath());

        byte[] byteBuff = new byte[(int) f.length()];
        BufferedInputStream bis;
        try {
            bis = new BufferedInputStream(new FileInputStream(f));
            bis.read(byteBuff, 0, byteBuff.length);
            bis.close();
            success = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        if (byteBuff.length != 0 && success) {
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.update(byteBuff, 0, byteBuff.length);
                mShaHash = bytesToHex(sha256.digest());
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes.
     */
    private Photo(Parcel in) {
        mClaimId = ParcelableTools.readInteger(in);
        mPhotoSetId = ParcelableTools.readInteger(in);
        mOverlayId = ParcelableTools.readInteger(in);
        mLocalUri = ParcelableTools.readString(in);
        mStatus = (PhotoUploadStatus)ParcelableTools.readSerializable(in);
        photo_id = ParcelableTools.readInteger(in);
        aws_photo_url = ParcelableTools.readString(in);
        fields = (HashMap<String, String>)ParcelableTools.readSerializable(in);
        mShaHash = ParcelableTools.readString(in);
        mHardRetryAttempt = ParcelableTools.readInteger(in);
        mIsAdditional = ParcelableTools.readBoolean(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableTools.writeInteger(dest, mClaimId);
        ParcelableTools.writeInteger(dest, mPhotoSetId);
        ParcelableTools.writeInteger(dest, mOverlayId);
        ParcelableTools.writeString(dest, mLocalUri);
        ParcelableTools.writeSerializable(dest, mStatus);
        ParcelableTools.writeInteger(dest, photo_id);
        ParcelableTools.writeString(dest, aws_photo_url);
        ParcelableTools.writeSerializable(dest, fields);
        ParcelableTools.writeString(dest, mShaHash);
        ParcelableTools.writeInteger(dest, mHardRetryAttempt);
        ParcelableTools.writeBoolean(dest, mIsAdditional);
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    public String getKey() {
        return getPhotoKey(mPhotoSetId, mOverlayId, mIsAdditional);
    }

    /**
     * Example: (12, 7, true) gives "12+7+true".
     */
    public static String getPhotoKey(int photoSetId, int overlayId, boolean isAdditional) {
        return String.format("%s+%s+%s",
                Integer.toString(photoSetId),
                Integer.toString(overlayId),
                Boolean.toString(isAdditional)
        );
    }

    public boolean hasData() {
        if (mLocalUri == null) return false;
        if (!mLocalUri.startsWith(PREFIX)) return false;
        File file = new File(mLocalUri.substring(PREFIX.length()));
        return file.exists() && file.length() > 0;
    }

    public File getLocalFile() {
        if (!TextUtils.isEmpty(mLocalUri)) {
            return new File(mLocalUri.substring(PREFIX.length()));
        }
        return null;
    }

    // helper function for retrieving the photo bytes from disk
    public byte[] getBytes() {
        // Returns null on any failure. That includes having no local file, since the null File
        // makes the stream constructor throw, and a read shorter than the file length.
        File file = null;
        FileInputStream fin = null;
        byte[] fileContent = null;
        // Finds a File object
        file = getLocalFile();
        try {
            // Create FileInputStream object
            fin = new FileInputStream(file);
            // Create byte array whose length is the same as file length
            fileContent = new byte[(int) file.length()];
            // Reads bytes from file into byte array; a partial read yields no bytes
            if (fin.read(fileContent) != fileContent.length) {
                fileContent = null;
            }
        } catch(Exception ex) {
            fileContent = null;
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            }
            catch(IOException e) {
            }
        }
        // return bytes

        return fileContent;
    }

    /**
     * Helpers for turning the extra AWS fields into multipart request parts
     */
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    /**
     * Each AWS field value is sent as its own part, typed multipart/form-data.
     */
    private RequestBody createPartFromString(String descriptionString) {
        return RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), descriptionString);
    }

    /**
     * Returns null when fields is null and an empty map when fields is empty. Keys pass through
     * unchanged.
     */
    public HashMap<String, RequestBody> getRequestAWSFields() {
        Iterator it;
        if (fields != null) {
            it = fields.entrySet().iterator();
        } else {
            return null;
        }
        HashMap <String, RequestBody> awsFields = new HashMap<>();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String key = (String)pair.getKey();
            String value = (String)pair.getValue();
            awsFields.put(key, createPartFromString(value));
        }
        return awsFields;
    }

    /**
     * Equals method receives an object, and tries to make it into a comparable photo object.  If
     * the cast is successful, it compares the claim, photo set and overlay ids and additionally
     * requires Object equality.
     * If the cast is not successful, it returns false
     */
    @Override
    public boolean equals(Object o) {
        // Matching ids are required but not enough. super.equals is Object identity, so only the
        // same instance compares equal.
        try {
            Photo p = (Photo) o;
            boolean isEqualPhotoKey = mClaimId == p.mClaimId &&
                    mPhotoSetId == p.mPhotoSetId &&
                    mOverlayId == p.mOverlayId;
            return isEqualPhotoKey && super.equals(o);
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * hasData and getLocalFile both rely on this prefix.
     */
    private final String PREFIX = "file://";
    /**
     * Produces two characters per byte, high nibble first. Example: byte -85 masks to 171, giving
     * 'A' (10) then 'B' (11). Without the 0xFF mask, sign extension would give a negative index.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static class WrappedPhoto {
        public Photo photo;
    }
}
