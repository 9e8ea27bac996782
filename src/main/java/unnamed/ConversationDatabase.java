/*
 * Keeps one SQLiteOpenHelper per application context and exposes its writable database, mapping
 * Conversation, Message and User objects to rows by column name. Conversations and messages are
 * keyed by the current user as well as their own ids. Participants and users are keyed without the
 * current user, so they are shared between accounts. A participants row holds one member's
 * received and seen sequence marks, and the MAX queries over the other members turn those marks
 * into delivered and read boundaries. saveConversation writes a conversation, its members, their
 * names and its last message in one transaction, and getConversation reads them back.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.ChannelType;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one chat database: conversations and messages kept per current user (user_id), the
 * participants of each conversation with their sequence marks, and the users the client knows.
 * The tables are created on first use.
 */
public final class ConversationDatabase extends SQLiteOpenHelper {

    /**
     * Raising the version calls onUpgrade, which changes nothing, so a schema change also needs a
     * migration there.
     */
    private static final String DATABASE_NAME = "milatro_chat.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Replaced only inside the synchronized getInstance, so two threads cannot open two helpers at
     * once.
     */
    private static ConversationDatabase instance;

    /** The application the database belongs to; a new application gets its own database. */
    private final Context application;
    /** The open database that every handler reads and writes. */
    public final SQLiteDatabase database;

    private ConversationDatabase(Context application) {
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
        this.application = application;
        // Opening here runs onCreate on the first open, so the tables exist before any other
        // method runs.
        this.database = getWritableDatabase();
    }

    /**
     * The database of the context's application, opened (and created) on the first call.
     */
    public static synchronized ConversationDatabase getInstance(Context context) {
        // Keyed on the application context, so every activity or service of one app maps to the
        // same helper. The comparison is by reference.
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new ConversationDatabase(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (conversation_id, user_id) key gives each signed-in user a separate copy, and
        // saveConversation's CONFLICT_REPLACE depends on it.
        db.execSQL("CREATE TABLE conversations (conversation_id TEXT NOT NULL, user_id TEXT NOT NULL,"
                + " local_db_id TEXT, name TEXT, unread INTEGER, last_update INTEGER, created INTEGER,"
                + " creator TEXT, is_group INTEGER, is_distinct INTEGER, conv_last_seq INTEGER,"
                + " last_msg_seq_received INTEGER, last_msg_seq_seen INTEGER, pin_msg_id TEXT,"
                + " channel_type INTEGER, ended INTEGER, oa_id TEXT, custom_data TEXT, chat_status INTEGER,"
                + " state INTEGER, last_time_new_msg INTEGER, last_msg_content TEXT, last_msg TEXT,"
                + " last_msg_id TEXT, PRIMARY KEY (conversation_id, user_id))");
        // Messages have no key, so insert never conflicts; saveConversation looks a message up
        // with getMessage before choosing insert or update.
        db.execSQL("CREATE TABLE messages (message_id TEXT, user_id TEXT, conversation_id TEXT,"
                + " local_db_id TEXT, conv_local_db_id TEXT, created_at INTEGER, local_created_at INTEGER,"
                + " updated_at INTEGER, sender_id TEXT, sender_name TEXT, sender_avatar_url TEXT, seq INTEGER,"
                + " content TEXT, type INTEGER, state INTEGER, msg_type INTEGER, latitude REAL, longitude REAL,"
                + " file_url TEXT, thumbnail_url TEXT, file_id TEXT, file_name TEXT, file_length INTEGER,"
                + " duration INTEGER, image_ratio REAL, contact TEXT, sticker_category TEXT,"
                + " sticker_name TEXT, custom_data TEXT, deleted INTEGER)");
        // Member rows are not split by current user. Their rowid order is the order
        // saveConversation inserted them, which getConversation reads back.
        db.execSQL("CREATE TABLE participants (conversation_id TEXT NOT NULL, user_id TEXT NOT NULL,"
                + " role TEXT, last_msg_received_seq INTEGER, last_msg_seq_seen INTEGER,"
                + " PRIMARY KEY (conversation_id, user_id))");
        db.execSQL("CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    /**
     * The user's stored conversation with its participants and last message, or null.
     */
    public Conversation getConversation(String convId, String userId) {
        Conversation conversation = null;
        try (Cursor cursor = database.rawQuery(
                "SELECT * FROM conversations WHERE conversation_id = ? AND user_id = ?",
                new String[]{convId, userId})) {
            if (cursor.moveToFirst()) {
                conversation = new Conversation();
                conversation.convId = convId;
                conversation.clientId = userId;
                conversation.localDbId = text(cursor, "local_db_id");
                conversation.setName(text(cursor, "name"));
                conversation.unread = (int) number(cursor, "unread");
                conversation.lastUpdate = number(cursor, "last_update");
                conversation.created = number(cursor, "created");
                conversation.creator = text(cursor, "creator");
                conversation.isGroup = number(cursor, "is_group") != 0;
                conversation.isDistinct = number(cursor, "is_distinct") != 0;
                conversation.convLastSeq = number(cursor, "conv_last_seq");
                conversation.lastMsgSeqReceived = number(cursor, "last_msg_seq_received");
                conversation.lastMsgSeqSeen = number(cursor, "last_msg_seq_seen");
                conversation.pinMsgId = text(cursor, "pin_msg_id");
                conversation.channelType = ChannelType.getType((int) number(cursor, "channel_type"));
                conversation.ended = number(cursor, "ended") != 0;
                conversation.oaId = text(cursor, "oa_id");
                conversation.customData = text(cursor, "custom_data");
                conversation.status = ChatStatus.fromValue((int) number(cursor, "chat_status"));
                // The state is stored as its ordinal. Reordering Conversation.State changes what
                // stored rows mean, and a stored number past the last constant throws
                // ArrayIndexOutOfBoundsException.
                conversation.state = Conversation.State.values()[(int) number(cursor, "state")];
                conversation.lastTimeNewMsg = number(cursor, "last_time_new_msg");
                conversation.lastMsgContent = text(cursor, "last_msg_content");
                conversation.lastMsg = text(cursor, "last_msg");
                String lastMsgId = text(cursor, "last_msg_id");
                if (lastMsgId != null) {
                    // If the referenced message row is missing, getMessage returns null and
                    // lastMessage stays null.
                    conversation.lastMessage = getMessage(convId, lastMsgId, userId);
                }
            }
        }
        if (conversation != null) {
            // LEFT JOIN keeps a member that has no users row; its name and avatar come back null.
            // Members are filtered by conversation only, since the table holds no owner.
            try (Cursor cursor = database.rawQuery("SELECT p.user_id, p.role, p.last_msg_received_seq,"
                    + " p.last_msg_seq_seen, u.name, u.avatar_url FROM participants p LEFT JOIN users u"
                    + " ON u.user_id = p.user_id WHERE p.conversation_id = ? ORDER BY p.rowid",
                    new String[]{convId})) {
                while (cursor.moveToNext()) {
                    User user = new User(cursor.getString(0));
                    user.setRole(User.Role.getRole(cursor.getString(1)));
                    user.setLastMsgSeqReceived(cursor.getLong(2));
                    user.setLastMsgSeqSeen(cursor.getLong(3));
                    user.setName(cursor.getString(4));
                    user.setAvatarUrl(cursor.getString(5));
                    conversation.participants.add(user);
                }
            }
        }
        return conversation;
    }

    /**
     * Stores the user's conversation, replacing an earlier copy, with its participants (their
     * rows and their names in users) and its last message.
     */
    public void saveConversation(String userId, Conversation conversation) {
        // Without setTransactionSuccessful, endTransaction rolls back, so an exception leaves the
        // old conversation, members and message unchanged.
        database.beginTransaction();
        try {
            ContentValues values = conversationValues(conversation);
            values.put("user_id", userId);
            // REPLACE deletes the stored row with the same conversation and user before inserting,
            // so every column comes from this object.
            database.insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // All members are deleted and reinserted, so dropped members disappear. Their marks
            // now come from the User objects, which overwrites any mark updateSeq moved since.
            database.delete("participants", "conversation_id = ?", new String[]{conversation.convId});
            for (User user : conversation.participants) {
                ContentValues participant = new ContentValues();
                participant.put("conversation_id", conversation.convId);
                participant.put("user_id", user.userId);
                // Stored as the role's value; getConversation turns the string back with
                // User.Role.getRole.
                participant.put("role", user.role.getValue());
                participant.put("last_msg_received_seq", user.lastMsgSeqReceived);
                participant.put("last_msg_seq_seen", user.lastMsgSeqSeen);
                database.insert("participants", null, participant);
                // users has user_id as primary key, so a plain insert of a known user would
                // conflict. The update writes name and avatar as given, nulls included.
                if (getUser(user.userId) == null) {
                    insertUser(user);
                } else {
                    updateUser(user);
                }
            }
            Message lastMessage = conversation.lastMessage;
            if (lastMessage != null) {
                // The lookup uses the message's own conversation and owner, not the userId
                // argument.
                if (getMessage(lastMessage.convId, lastMessage.id, lastMessage.clientId) == null) {
                    insertMessage(lastMessage);
                } else {
                    // The list knows nothing of the message's own local id and time, its edit
                    // time or its deleted flag: the stored copy keeps them.
                    ContentValues known = toContentValues(lastMessage);
                    known.remove("local_db_id");
                    known.remove("local_created_at");
                    known.remove("updated_at");
                    known.remove("deleted");
                    database.update("messages", known, "message_id = ? AND user_id = ? AND conversation_id = ?",
                            new String[]{lastMessage.id, lastMessage.clientId, lastMessage.convId});
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes the conversation's own fields over the current user's stored copy.
     */
    public void updateConversation(Conversation conversation) {
        // conversationValues has no user_id, so the row keeps its owner and is found through
        // clientId. Members and the last message's row are left alone. If no row matches, nothing
        // is written.
        database.update("conversations", conversationValues(conversation), "conversation_id = ? AND user_id = ?",
                new String[]{conversation.convId, conversation.clientId});
    }

    /**
     * Shared by save and update. saveConversation adds user_id, and updateConversation uses it
     * only in its WHERE clause.
     */
    private static ContentValues conversationValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversation.convId);
        values.put("local_db_id", conversation.localDbId);
        values.put("name", conversation.name);
        values.put("unread", conversation.unread);
        values.put("last_update", conversation.lastUpdate);
        values.put("created", conversation.created);
        values.put("creator", conversation.creator);
        // The booleans are stored as 1 or 0 and read back with != 0.
        values.put("is_group", conversation.isGroup);
        values.put("is_distinct", conversation.isDistinct);
        values.put("conv_last_seq", conversation.convLastSeq);
        values.put("last_msg_seq_received", conversation.lastMsgSeqReceived);
        values.put("last_msg_seq_seen", conversation.lastMsgSeqSeen);
        values.put("pin_msg_id", conversation.pinMsgId);
        values.put("channel_type", conversation.channelType.getValue());
        values.put("ended", conversation.ended);
        values.put("oa_id", conversation.oaId);
        values.put("custom_data", conversation.customData);
        values.put("chat_status", conversation.status.getValue());
        values.put("state", conversation.state.ordinal());
        values.put("last_time_new_msg", conversation.lastTimeNewMsg);
        values.put("last_msg_content", conversation.lastMsgContent);
        values.put("last_msg", conversation.lastMsg);
        // Only the id is kept here; the message itself is written by saveConversation and loaded
        // by getConversation.
        values.put("last_msg_id", conversation.lastMessage != null ? conversation.lastMessage.id : null);
        return values;
    }

    /**
     * The user's stored copy of a message, or null.
     */
    public Message getMessage(String convId, String msgId, String userId) {
        try (Cursor cursor = database.rawQuery(
                "SELECT * FROM messages WHERE conversation_id = ? AND message_id = ? AND user_id = ?",
                new String[]{convId, msgId, userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Message message = new Message();
            message.id = msgId;
            message.convId = convId;
            message.clientId = userId;
            message.localDbId = text(cursor, "local_db_id");
            message.convLocalDbId = text(cursor, "conv_local_db_id");
            message.setCreatedAt(number(cursor, "created_at"));
            message.localCreatedAt = number(cursor, "local_created_at");
            message.updatedAt = number(cursor, "updated_at");
            message.sender = new User(text(cursor, "sender_id"));
            message.sender.setName(text(cursor, "sender_name"));
            message.sender.setAvatarUrl(text(cursor, "sender_avatar_url"));
            message.sequence = number(cursor, "seq");
            message.content = text(cursor, "content");
            message.type = Message.Type.getType((int) number(cursor, "type"));
            message.setState(Message.State.getState((int) number(cursor, "state")));
            message.msgType = Message.MsgType.getMsgType((int) number(cursor, "msg_type"));
            message.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
            message.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
            message.setFileUrl(text(cursor, "file_url"));
            message.setThumbnailUrl(text(cursor, "thumbnail_url"));
            message.fileId = text(cursor, "file_id");
            message.setFileName(text(cursor, "file_name"));
            message.setFileLength(number(cursor, "file_length"));
            message.setDuration((int) number(cursor, "duration"));
            message.setImageRatio(cursor.getFloat(cursor.getColumnIndexOrThrow("image_ratio")));
            message.setContact(text(cursor, "contact"));
            message.setStickerCategory(text(cursor, "sticker_category"));
            message.setStickerName(text(cursor, "sticker_name"));
            String customData = text(cursor, "custom_data");
            // Custom data that does not parse is logged and left unset, so the message still
            // loads.
            if (customData != null) {
                try {
                    message.setCustomData(new JSONObject(customData));
                } catch (JSONException e) {
                    Logger.getLogger(ConversationDatabase.class.getName()).log(Level.SEVERE, null, e);
                }
            }
            message.deleted = number(cursor, "deleted") != 0;
            return message;
        }
    }

    /**
     * There is no duplicate check; the same message inserted twice gives two rows.
     */
    public void insertMessage(Message message) {
        database.insert("messages", null, toContentValues(message));
    }

    /**
     * A message as a messages row, its user_id being the current user whose copy it is.
     */
    public static ContentValues toContentValues(Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.id);
        values.put("user_id", message.clientId);
        values.put("conversation_id", message.convId);
        values.put("local_db_id", message.localDbId);
        values.put("conv_local_db_id", message.convLocalDbId);
        values.put("created_at", message.createdAt);
        values.put("local_created_at", message.localCreatedAt);
        values.put("updated_at", message.updatedAt);
        // A message without a sender is stored with null sender columns; getMessage then builds a
        // User with a null id.
        values.put("sender_id", message.sender != null ? message.sender.userId : null);
        values.put("sender_name", message.sender != null ? message.sender.name : null);
        values.put("sender_avatar_url", message.sender != null ? message.sender.avatarUrl : null);
        values.put("seq", message.sequence);
        values.put("content", message.content);
        values.put("type", message.type.getValue());
        values.put("state", message.state.getValue());
        values.put("msg_type", message.msgType.getValue());
        values.put("latitude", message.latitude);
        values.put("longitude", message.longitude);
        values.put("file_url", message.fileUrl);
        values.put("thumbnail_url", message.thumbnailUrl);
        values.put("file_id", message.fileId);
        values.put("file_name", message.fileName);
        values.put("file_length", message.fileLength);
        values.put("duration", message.duration);
        values.put("image_ratio", message.imageRatio);
        values.put("contact", message.contact);
        values.put("sticker_category", message.stickerCategory);
        values.put("sticker_name", message.stickerName);
        // Kept as JSON text and parsed back into a JSONObject by getMessage.
        values.put("custom_data", message.customData != null ? message.customData.toString() : null);
        values.put("deleted", message.deleted);
        return values;
    }

    /**
     * The highest received mark among the conversation's other participants: the current user's
     * messages at or below it are DELIVERED.
     */
    public long getDeliveredSeq(String convId, String userId) {
        // With members whose received marks are 5 and 9, the result is 9, so the user's messages
        // with seq up to 9 count as delivered. With no other member, MAX still returns one row
        // holding NULL, so the result is what getLong gives for NULL, not queryNumber's 0L branch.
        return queryNumber("SELECT MAX(last_msg_received_seq) FROM participants WHERE conversation_id = ?"
                + " AND user_id != ?", convId, userId);
    }

    /**
     * The highest seen mark among the conversation's other participants: the current user's
     * messages at or below it are READ.
     */
    public long getReadSeq(String convId, String userId) {
        return queryNumber("SELECT MAX(last_msg_seq_seen) FROM participants WHERE conversation_id = ?"
                + " AND user_id != ?", convId, userId);
    }

    /**
     * The user's own seen mark: received messages at or below it are READ.
     */
    public long getUserReadSeq(String convId, String userId) {
        // Without MAX, a missing member row gives no row, and queryNumber returns 0.
        return queryNumber("SELECT last_msg_seq_seen FROM participants WHERE conversation_id = ?"
                + " AND user_id = ?", convId, userId);
    }

    /**
     * Sets one of a participant's sequence marks in the conversation. The type is the state the
     * mark records ({@link Message.State#getValue()}): DELIVERED moves the received mark, READ the
     * seen mark. msgType is the reported message's direction; the marks are per participant, so
     * the row of userId is the one to move whatever the direction.
     */
    public void updateSeq(int type, long seq, String convId, String userId, int msgType) {
        ContentValues values = new ContentValues();
        // Any type other than READ's value moves the received mark. For example, READ with seq 12
        // sets last_msg_seq_seen to 12. The value is written as given, with no comparison to the
        // stored mark, and a missing row is left missing.
        values.put(type == Message.State.READ.getValue() ? "last_msg_seq_seen" : "last_msg_received_seq", seq);
        database.update("participants", values, "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    /**
     * The stored user, or null.
     */
    public User getUser(String userId) {
        try (Cursor cursor = database.rawQuery("SELECT name, avatar_url FROM users WHERE user_id = ?",
                new String[]{userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User(userId);
            user.setName(cursor.getString(0));
            user.setAvatarUrl(cursor.getString(1));
            return user;
        }
    }

    public void insertUser(User user) {
        database.insert("users", null, userValues(user));
    }

    public void updateUser(User user) {
        database.update("users", userValues(user), "user_id = ?", new String[]{user.userId});
    }

    /**
     * Shared by insert and update, so an update with a null name or avatar clears the stored one.
     */
    private static ContentValues userValues(User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.userId);
        values.put("name", user.name);
        values.put("avatar_url", user.avatarUrl);
        return values;
    }

    private long queryNumber(String sql, String... args) {
        try (Cursor cursor = database.rawQuery(sql, args)) {
            // 0 when the query yields no row.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, so these
     * helpers work only on the SELECT * cursors above.
     */
    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
