/*
 * Turns a server reply listing one conversation's messages into Message objects. A message already
 * stored for the same conversation and id is reused, and each one gets a delivery or read state
 * derived from sequences stored for the conversation. The list is sorted by creation time, and the
 * newest received message may trigger a report. Messages are then saved through saveMessages,
 * which updates existing rows or inserts new ones, and the list goes to the callback listener
 * registered under the reply's requestId.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler phản hồi danh sách tin nhắn: parse mảng tin nhắn từ server,
 * dựng Message model, sắp xếp theo thời gian rồi lưu vào ConversationDatabase
 * và gửi báo cáo (status = 1) cho tin nhắn nhận mới nhất có sequence mới hơn.
 */
public final class MessagesResponseHandler extends RequestHandler {
    /**
     * Handling runs later on the worker executor, so the callback listener is invoked on that
     * thread.
     */
    @Override
    public final void handle(JsonRequest message, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() -> handleMessages(message, milatroClient));
    }

    /**
     * When r is 0, builds messages from "msgs", sorts them, may send a report, queues a database
     * save, and then calls onSuccess. The listener can therefore get the list before the
     * save has run. Empty msgs yields onSuccess with an empty list and no save. Any other r goes
     * to onError with r as the code.
     */
    public static void handleMessages(JsonRequest jsonMessage, MilatroClient client) {
        jsonMessage.parse();

        try {
            int res = jsonMessage.getInt("r");
            int requestId = jsonMessage.getInt("requestId");
            // The listener is only read here, not removed from the registry, and it may be null,
            // in which case the reply is processed but nobody is told.
            CallbackListener listener = RequestRegistry.callbackListeners.get(requestId);

            if (res == 0) {
                JSONArray msgs = (JSONArray) jsonMessage.get("msgs");
                List<Message> messages = new ArrayList<>();

                if (!StringUtils.isEmpty(msgs)) {
                    ConversationDatabase conversationDB = ConversationDatabase.getInstance(client.context);
                    String convId = jsonMessage.getString("convId");
                    Conversation conv = conversationDB.getConversation(convId, client.getUserId());
                    // All four sequences start at 0, so when the conversation is not stored, own
                    // messages stay SENT, received ones stay DELIVERED, and any received message
                    // with a sequence above 0 can trigger a report.
                    long updatedSeq = 0L;
                    long readSeq = 0L;
                    long lastMsgSeq = 0L;
                    long lastReadSeq = 0L;

                    if (conv != null) {
                        // Own messages with a sequence up to updatedSeq become DELIVERED, and
                        // those up to readSeq become READ.
                        updatedSeq = conversationDB.getDeliveredSeq(convId, client.getUserId());
                        readSeq = conversationDB.getReadSeq(convId, client.getUserId());
                        Cursor cursor = null;
                        String userId = client.getUserId();
                        // The rows are sorted descending, so the first row holds the highest
                        // last_msg_received_seq for this user in the conversation; with no row,
                        // lastMsgSeq stays 0.
                        String sql = "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC";
                        String[] selectionArgs = new String[]{convId, userId};

                        cursor = conversationDB.database.rawQuery(sql, selectionArgs);

                        // The cursor is closed on both branches before the loop starts.
                        if (cursor.moveToFirst()) {
                            lastMsgSeq = cursor.getLong(0);

                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        } else {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }

                        // Received messages with a sequence up to lastReadSeq are marked READ.
                        lastReadSeq = conversationDB.getUserReadSeq(convId, client.getUserId());
                    }

                    for (int i = 0; i < msgs.length(); ++i) {
                        JSONObject jsonObject = msgs.getJSONObject(i);
                        // org.json's optString and optLong give an empty string or 0 for missing
                        // keys, so a message without "id" or "seq" still gets built.
                        String localId = jsonObject.optString("localDbId");
                        String msgId = jsonObject.optString("id");
                        long createdAt = jsonObject.optLong("created");
                        String senderId = jsonObject.optString("user");
                        long seq = jsonObject.optLong("seq");
                        // These defaults are written through every setter below, so a reused
                        // stored message loses attachment values that its current type no longer
                        // carries.
                        double lat = 0.0D;
                        double lon = 0.0D;
                        String fileUrl = "";
                        String fileName = "";
                        long fileLength = 0L;
                        String fileId = "";
                        String thumbUrl = "";
                        int duration = 0;
                        float imageRatio = 0.0F;
                        String stickerName = "";
                        String stickerCategory = "";
                        String contact = "";
                        JSONObject objContent = jsonObject.optJSONObject("content");

                        // An entry without a "content" object is skipped and never reaches the
                        // list, the save or the report check.
                        if (objContent != null) {
                            String msgContent = objContent.optString("content");

                            // The text falls back to "text" only when "content" is missing or
                            // empty.
                            if (StringUtils.isEmpty(msgContent)) {
                                msgContent = objContent.optString("text");
                            }

                            // The type comes from the outer message object, not from the content
                            // object, and a missing "type" reads as 0.
                            Message.Type msgType = Message.Type.getType(jsonObject.optInt("type"));
                            JSONObject attachment;

                            switch (msgType) {
                                case RENAME_CONVERSATION:
                                case CREATE_CONVERSATION:
                                case RATING:
                                case NOTIFICATION:
                                    // For these types the whole content object is kept as its JSON
                                    // text, replacing the plain text read above.
                                    msgContent = objContent.toString();
                                    break;
                                case LOCATION:
                                    attachment = objContent.optJSONObject("location");

                                    if (attachment != null) {
                                        lat = attachment.optDouble("lat");
                                        lon = attachment.optDouble("lon");
                                    }

                                    break;
                                case CONTACT:
                                    attachment = objContent.optJSONObject("contact");

                                    if (attachment != null) {
                                        contact = attachment.optString("vcard");
                                    }

                                    break;
                                case PHOTO:
                                    attachment = objContent.optJSONObject("photo");

                                    if (attachment != null) {
                                        // A missing ratio gives 0.0, which is narrowed to float.
                                        imageRatio = (float) attachment.optDouble("ratio", 0.0D);
                                        fileUrl = attachment.optString("filePath");
                                        thumbUrl = attachment.optString("thumbnail");
                                        fileId = attachment.optString("file_id");
                                    }

                                    break;
                                case VIDEO:
                                    attachment = objContent.optJSONObject("video");

                                    if (attachment != null) {
                                        // Video carries duration and filename on top of the photo
                                        // fields.
                                        imageRatio = (float) attachment.optDouble("ratio", 0.0D);
                                        fileUrl = attachment.optString("filePath");
                                        duration = attachment.optInt("duration");
                                        thumbUrl = attachment.optString("thumbnail");
                                        fileId = attachment.optString("file_id");
                                        fileName = attachment.optString("filename");
                                    }

                                    break;
                                // Audio has no ratio or thumbnail, so those keep their defaults.
                                case AUDIO:
                                    attachment = objContent.optJSONObject("audio");

                                    if (attachment != null) {
                                        fileUrl = attachment.optString("filePath");
                                        duration = attachment.optInt("duration");
                                        fileId = attachment.optString("file_id");
                                        fileName = attachment.optString("filename");
                                    }

                                    break;
                                // File is the only type that sets fileLength.
                                case FILE:
                                    attachment = objContent.optJSONObject("file");

                                    if (attachment != null) {
                                        fileUrl = attachment.optString("filePath");
                                        fileName = attachment.optString("filename");
                                        fileLength = attachment.optLong("length");
                                        fileId = attachment.optString("file_id");
                                    }

                                    break;
                                // Types not listed here keep every attachment field at its default
                                // and store only the text.
                                case STICKER:
                                    JSONObject sticker = objContent.optJSONObject("sticker");

                                    if (sticker != null) {
                                        stickerCategory = sticker.optString("category");
                                        stickerName = sticker.optString("name");
                                    }
                            }

                            // Any nonzero deletedStatus counts as deleted.
                            int status = jsonObject.optInt("deletedStatus");
                            boolean isDeleted = status != 0;
                            // When the message is already stored for this conversation, id and
                            // user, the stored object is updated in place; otherwise a fresh
                            // Message is filled in.
                            Message message = conversationDB.getMessage(convId, msgId, client.getUserId());

                            if (message == null) {
                                message = new Message();
                            }

                            message.convId = convId;
                            message.localDbId = localId;
                            message.id = msgId;
                            message.setCreatedAt(createdAt);
                            // A new User is built for every message; name and avatar are set only
                            // when senderInfo has those keys.
                            User sender = new User(senderId);
                            JSONObject senderInfo = jsonObject.optJSONObject("senderInfo");

                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    sender.setName(senderInfo.getString("display_name"));
                                }

                                if (senderInfo.has("avatar_url")) {
                                    sender.setAvatarUrl(senderInfo.optString("avatar_url"));
                                }
                            }

                            message.sender = sender;
                            message.sequence = seq;
                            message.content = msgContent;
                            message.type = msgType;
                            message.setLatitude(lat);
                            message.setLongitude(lon);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbUrl);
                            message.setDuration(duration);
                            message.setImageRatio(imageRatio);
                            message.setContact(contact);
                            message.setFileName(fileName);
                            message.setFileLength(fileLength);
                            message.fileId = fileId;
                            message.clientId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);

                            // For own messages the later checks win, so the state only moves up.
                            // With updatedSeq 10 and readSeq 7, seq 5 ends READ, seq 8 ends
                            // DELIVERED, and seq 12 stays SENT.
                            if (senderId.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);

                                if (seq <= updatedSeq) {
                                    message.setState(Message.State.DELIVERED);
                                }

                                if (seq <= readSeq) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                // Received messages are at least DELIVERED. With lastReadSeq 20,
                                // seq 20 ends READ and seq 21 stays DELIVERED.
                                message.msgType = Message.MsgType.RECEIVE;
                                message.setState(Message.State.DELIVERED);

                                if (seq <= lastReadSeq) {
                                    message.setState(Message.State.READ);
                                }
                            }

                            // Without "metadata", setCustomData is not called, so a reused stored
                            // message keeps the custom data it already had.
                            JSONObject customData = objContent.optJSONObject("metadata");

                            if (customData != null) {
                                message.setCustomData(customData);
                            }

                            message.deleted = isDeleted;
                            messages.add(message);
                        }
                    }

                    // After sorting the list runs from oldest to newest, which the backward scan
                    // below relies on.
                    Collections.sort(messages, MessagesResponseHandler::compareByCreatedAt);

                    if (!messages.isEmpty()) {
                        Message message = null;

                        // Scanning from the end finds the newest received message and skips own
                        // messages.
                        for (int i = messages.size() - 1; i >= 0; --i) {
                            if (messages.get(i).getMsgType() == Message.MsgType.RECEIVE) {
                                message = messages.get(i);
                                break;
                            }
                        }

                        // A report goes out only when the newest received sequence is above the
                        // stored one. With lastMsgSeq 15, a newest received seq of 18 sends a
                        // report, while 15 sends none.
                        if (message != null && message.getSequence() > lastMsgSeq) {
                            CallSignalingSender.sendReport(client, requestId, message, 1);
                        }
                    }

                    // The save runs on the database executor, apart from this thread and after the
                    // report decision.
                    client.getDatabaseExecutor().execute(
                            () -> {
                                saveMessages(messages, conversationDB);
                            });
                }

                if (listener != null) {
                    listener.onSuccess(messages);
                }
            } else if (listener != null) {
                // The server's r value is passed through as the error code.
                listener.onError(new MilatroError(res, "Failed to load messages"));
            }
        } catch (JSONException ex) {
            // On a JSON error the listener gets neither onSuccess nor onError.
            Logger.getLogger(MessagesResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Messages are written one by one in list order, oldest first. Each is updated when a matching
     * row exists and inserted otherwise.
     */
    public static void saveMessages(List<Message> messages, ConversationDatabase conversationDB) {
        for (int i = 0; i < messages.size(); ++i) {
            Message message = messages.get(i);

            // The existence check uses the conversation id, but the update below matches only
            // message_id and user_id.
            if (conversationDB.getMessage(message.getConversationId(), message.getId(), message.getClientId()) != null) {
                ContentValues cv = ConversationDatabase.toContentValues(message);
                String whereClause = "message_id = ? AND user_id = ?";
                String msgId = message.getId();
                String userId = message.getClientId();
                String[] whereArgs = new String[]{msgId, userId};

                conversationDB.database.update("messages", cv, whereClause, whereArgs);
            } else {
                conversationDB.insertMessage(message);
            }
        }
    }

    /**
     * Messages with createdAt 0 are ordered by localCreatedAt instead. For example, A with created
     * 0 and localCreatedAt 500 sorts after B with created 400.
     */
    public static int compareByCreatedAt(Message messageA, Message messageB) {
        long timeA = messageA.getCreatedAt();

        if (timeA == 0L) {
            timeA = messageA.localCreatedAt;
        }

        long timeB = messageB.getCreatedAt();

        if (timeB == 0L) {
            timeB = messageB.localCreatedAt;
        }

        // Long.compare gives the sign without subtracting, so large timestamps cannot overflow the
        // result.
        return Long.compare(timeA, timeB);
    }
}
