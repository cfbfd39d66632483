/*
 * Holds the column name strings that LocalDb concatenates into the push_message_list schema, its
 * insert statement and its update and select queries.
 */
package jp.co.garvebex.sdk.push.db.Column;

/**
 * Specific columns for table push_message_list.
 */
public class PushMessageColumn {
    public static final String _ID = "_id";
    public static final String _SEQ = "_seq";
    public static final String _SUBJECT = "_subject";
    public static final String _LINK_URL = "_link";
    public static final String _DOWNLOAD_URL = "_download_url";
    public static final String _DATETIME = "_dateTime";
    public static final String _STATUS = "_status";
}
