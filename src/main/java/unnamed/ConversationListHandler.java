/*
 * Turns a server reply listing conversations into Conversation objects, each with its participants
 * and a rebuilt last Message, and hands the list to the callback registered under the reply's
 * requestId. handle only moves the work onto the worker executor. parseConversations reads r and
 * requestId, and for r == 0 builds one Conversation per entry of listConvs, sorts them newest
 * first, and queues their saving on the database executor. The callback may therefore run before
 * those writes finish. A non-zero r is reported as an error, and a JSONException is only logged,
 * so the callback is not called at all in that case.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationListHandler extends RequestHandler {
   @Override
   public final void handle(JsonRequest request, MilatroClient client) {
      // handle returns at once, so parsing, the callback and the database hand-off all run on a
      // worker thread rather than the caller's.
      client.getWorkerExecutor().execute(() -> parseConversations(request, client));
   }

   public static void parseConversations(JsonRequest request, MilatroClient client) {
      // The request must be parsed before any getInt or getJSONArray call reads its fields.
      request.parse();

      try {
         int r = request.getInt("r");
         int requestId = request.getInt("requestId");
         // The listener may be null; the conversations are then still parsed and saved, but no one
         // is notified.
         CallbackListener callbackListener = RequestRegistry.callbackListeners.get(requestId);
         ArrayList<Conversation> list = new ArrayList<>();
         // Zero means success; any other value is passed on unchanged as the error code at the
         // else branch.
         if (r == 0) {
            ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(client.context);
            // getJSONArray throws when listConvs is absent, which skips both the saving and the
            // callback and ends in the log call at the catch.
            JSONArray listConvs = request.getJSONArray("listConvs");
            if (!StringUtils.isEmpty(listConvs)) {
               for (int convIndex = 0; convIndex < listConvs.length(); convIndex++) {
                  JSONObject jsonObject = listConvs.getJSONObject(convIndex);
                  String convId = jsonObject.optString("convId");
                  String localDbId = jsonObject.optString("localDbId");
                  int unread = jsonObject.optInt("unread");
                  long lastUpdate = jsonObject.optLong("lastUpdate");
                  long created = jsonObject.optLong("created");
                  String creator = jsonObject.optString("creator");
                  boolean isGroup = jsonObject.optBoolean("isGroup");
                  // A one-to-one conversation is always distinct; for a group a missing isDistinct
                  // field counts as true.
                  boolean isDistinct = !isGroup || jsonObject.optBoolean("isDistinct", true);
                  String lastMsgSender = jsonObject.optString("lastMsgSender");
                  String lastMsgSenderAvatarUrl = "";
                  String lastMsgSenderDisplayName = "";
                  JSONObject lastMsgSenderInfo = jsonObject.optJSONObject("lastMsgSenderInfo");
                  if (lastMsgSenderInfo != null) {
                     // The sender id from lastMsgSenderInfo is used only when the top-level
                     // lastMsgSender is empty, but its display name and avatar always win over the
                     // participant values filled in further down.
                     if (StringUtils.isEmpty(lastMsgSender)) {
                        lastMsgSender = lastMsgSenderInfo.optString("user");
                     }

                     lastMsgSenderDisplayName = lastMsgSenderInfo.optString("display_name");
                     lastMsgSenderAvatarUrl = lastMsgSenderInfo.optString("avatar_url");
                  }

                  String convName = jsonObject.optString("convName");
                  JSONArray participants = jsonObject.optJSONArray("participants");
                  long convLastSeq = jsonObject.optLong("convLastSeq");
                  long lastMsgSeqReceived = jsonObject.optLong("lastMsgSeqReceived");
                  String pinMsgId = jsonObject.optString("pinMsgId", "");
                  ChannelType channelType = ChannelType.getType(jsonObject.optInt("channelType"));
                  boolean ended = jsonObject.optBoolean("ended");
                  // Starts as LEFT and becomes DEFAULT only if the current user is found among the
                  // participants.
                  Conversation.State state = Conversation.State.LEFT;
                  String oaId = jsonObject.optString("oaId");
                  String customData = jsonObject.optString("customData");
                  long lastTimeNewMsg = jsonObject.optLong("lastTimeNewMsg");
                  Message.Type lastMsgType = Message.Type.getType(jsonObject.optInt("lastMsgType"));
                  String lastMsgId = jsonObject.optString("lastMsgId");
                  // SENT is the fallback when no sequence mark in the participant list reaches
                  // convLastSeq.
                  Message.State lastMsgState = Message.State.SENT;
                  String lastMsgContent = "";
                  Message message = null;
                  JSONObject lastMsgJson = jsonObject.optJSONObject("lastMsg");
                  ChatStatus chatStatus = ChatStatus.fromValue(jsonObject.optInt("chatStatus"));
                  Conversation conversation = new Conversation();
                  conversation.convId = convId;
                  conversation.localDbId = localDbId;
                  conversation.unread = unread;
                  conversation.lastUpdate = lastUpdate;
                  conversation.isGroup = isGroup;
                  conversation.isDistinct = isDistinct;
                  conversation.setName(convName);
                  conversation.convLastSeq = convLastSeq;
                  conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                  conversation.pinMsgId = pinMsgId;
                  conversation.channelType = channelType;
                  conversation.ended = ended;
                  conversation.oaId = oaId;
                  conversation.customData = customData;
                  conversation.creator = creator;
                  conversation.created = created;
                  conversation.status = chatStatus;
                  conversation.clientId = client.getUserId();
                  ArrayList<User> users = new ArrayList<>();
                  // These maxima start at 0, and optLong gives 0 for a missing mark, so a
                  // participant without marks never raises them.
                  long maxReceivedSeq = 0L;
                  long maxSeenSeq = 0L;
                  long maxSeenSeqFromMe = 0L;
                  if (!StringUtils.isEmpty(participants)) {
                     for (int i = 0; i < participants.length(); i++) {
                        JSONObject participantJson = participants.getJSONObject(i);
                        String participantId = participantJson.optString("user");
                        String userDisplayName = participantJson.optString("displayName", "");
                        String userAvatarUrl = participantJson.optString("avatarUrl", "");
                        String userRole = participantJson.optString("role");
                        long userLastReceivedSequence = participantJson.optLong("lastMsgSeqReceived");
                        long userLastSeenSequence = participantJson.optLong("lastMsgSeqSeen");
                        User user = new User(participantId);
                        user.setName(userDisplayName);
                        user.setAvatarUrl(userAvatarUrl);
                        user.setRole(User.Role.getRole(userRole));
                        user.setLastMsgSeqReceived(userLastReceivedSequence);
                        user.setLastMsgSeqSeen(userLastSeenSequence);
                        users.add(user);
                        // The participant's name and avatar fill the last sender's details only
                        // where lastMsgSenderInfo left them empty.
                        if (participantId.equals(lastMsgSender)) {
                           if (StringUtils.isEmpty(lastMsgSenderDisplayName)) {
                              lastMsgSenderDisplayName = userDisplayName;
                           }

                           if (StringUtils.isEmpty(lastMsgSenderAvatarUrl)) {
                              lastMsgSenderAvatarUrl = userAvatarUrl;
                           }
                        }

                        // Finding the current user here marks the conversation as joined and
                        // copies that user's seen mark onto the conversation.
                        if (participantId.equals(client.getUserId())) {
                           state = Conversation.State.DEFAULT;
                           conversation.lastMsgSeqSeen = userLastSeenSequence;
                           conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                        }

                        // The current user's marks are tracked apart from everyone else's, because
                        // which set matters depends on who sent the last message.
                        if (participantId.equals(client.getUserId())) {
                           if (userLastSeenSequence > maxSeenSeqFromMe) {
                              maxSeenSeqFromMe = userLastSeenSequence;
                           }
                        } else {
                           if (userLastReceivedSequence > maxReceivedSeq) {
                              maxReceivedSeq = userLastReceivedSequence;
                           }

                           if (userLastSeenSequence > maxSeenSeq) {
                              maxSeenSeq = userLastSeenSequence;
                           }
                        }
                     }
                  }

                  // Derive the last message state from the other participants' (or our own) sequence marks
                  if (!lastMsgSender.equals(client.getUserId())) {
                     // For an incoming last message the state is DELIVERED, and READ once our own
                     // seen mark has reached it: with convLastSeq 42, a seen mark of 42 gives READ
                     // and 41 gives DELIVERED.
                     lastMsgState = Message.State.DELIVERED;
                     if (convLastSeq <= maxSeenSeqFromMe) {
                        lastMsgState = Message.State.READ;
                     }
                  } else {
                     // For our own last message, the largest mark of any other participant
                     // decides, so one reader is enough: with convLastSeq 10, maxReceivedSeq 10
                     // and maxSeenSeq 9 the state is DELIVERED.
                     if (convLastSeq <= maxReceivedSeq) {
                        lastMsgState = Message.State.DELIVERED;
                     }

                     if (convLastSeq <= maxSeenSeq) {
                        lastMsgState = Message.State.READ;
                     }
                  }

                  conversation.participants = users;
                  conversation.state = state;
                  // This User is only attached to the Message built below, so it goes unused when
                  // there is no lastMsg.
                  User lastMsgSenderUser = new User(lastMsgSender);
                  lastMsgSenderUser.setName(lastMsgSenderDisplayName);
                  lastMsgSenderUser.setAvatarUrl(lastMsgSenderAvatarUrl);
                  if (lastMsgJson != null) {
                     // When content is missing or empty, the text field is used instead.
                     lastMsgContent = lastMsgJson.optString("content", "");
                     if (StringUtils.isEmpty(lastMsgContent)) {
                        lastMsgContent = lastMsgJson.optString("text");
                     }

                     double latitude = 0.0D;
                     double longitude = 0.0D;
                     String fileUrl = "";
                     String fileName = "";
                     long fileLength = 0L;
                     String fileId = "";
                     String thumbnail = "";
                     int duration = 0;
                     float imageRatio = 0.0F;
                     String stickerName = "";
                     String stickerCategory = "";
                     String contact = "";
                     JSONObject attachment;
                     // Types not listed here keep all attachment fields at their defaults of zero
                     // or empty.
                     switch (lastMsgType) {
                        case RENAME_CONVERSATION:
                        case CREATE_CONVERSATION:
                        case RATING:
                        case NOTIFICATION:
                           // For these system message types the content becomes the whole lastMsg
                           // object serialized as JSON.
                           lastMsgContent = lastMsgJson.toString();
                           break;
                        case LOCATION:
                           attachment = lastMsgJson.optJSONObject("location");
                           if (attachment != null) {
                              latitude = attachment.optDouble("lat");
                              longitude = attachment.optDouble("lon");
                           }
                           break;
                        case CONTACT:
                           attachment = lastMsgJson.optJSONObject("contact");
                           if (attachment != null) {
                              contact = attachment.optString("vcard");
                           }
                           break;
                        case PHOTO:
                           attachment = lastMsgJson.optJSONObject("photo");
                           if (attachment != null) {
                              // A missing ratio gives 0.
                              imageRatio = (float)attachment.optDouble("ratio", 0.0D);
                              fileUrl = attachment.optString("filePath");
                              thumbnail = attachment.optString("thumbnail");
                              fileId = attachment.optString("file_id");
                           }
                           break;
                        case VIDEO:
                           attachment = lastMsgJson.optJSONObject("video");
                           if (attachment != null) {
                              imageRatio = (float)attachment.optDouble("ratio", 0.0D);
                              fileUrl = attachment.optString("filePath");
                              duration = attachment.optInt("duration");
                              thumbnail = attachment.optString("thumbnail");
                              fileId = attachment.optString("file_id");
                              fileName = attachment.optString("filename");
                           }
                           break;
                        case AUDIO:
                           attachment = lastMsgJson.optJSONObject("audio");
                           if (attachment != null) {
                              fileUrl = attachment.optString("filePath");
                              duration = attachment.optInt("duration");
                              fileId = attachment.optString("file_id");
                              fileName = attachment.optString("filename");
                           }
                           break;
                        case FILE:
                           attachment = lastMsgJson.optJSONObject("file");
                           if (attachment != null) {
                              fileUrl = attachment.optString("filePath");
                              fileName = attachment.optString("filename");
                              fileLength = attachment.optLong("length");
                              fileId = attachment.optString("file_id");
                           }
                           break;
                        case STICKER:
                           attachment = lastMsgJson.optJSONObject("sticker");
                           if (attachment != null) {
                              stickerCategory = attachment.optString("category");
                              stickerName = attachment.optString("name");
                           }
                     }

                     // A Message is built only when lastMsg is present; otherwise lastMessage
                     // stays null and lastMsg is stored as an empty string.
                     message = new Message();
                     message.convId = convId;
                     message.convLocalDbId = localDbId;
                     message.id = lastMsgId;
                     message.setCreatedAt(lastTimeNewMsg);
                     message.sender = lastMsgSenderUser;
                     // The last message takes the conversation's last sequence number, the same
                     // value the state above was compared against.
                     message.sequence = convLastSeq;
                     message.content = lastMsgContent;
                     message.type = lastMsgType;
                     message.setLatitude(latitude);
                     message.setLongitude(longitude);
                     message.setFileUrl(fileUrl);
                     message.setThumbnailUrl(thumbnail);
                     message.setDuration(duration);
                     message.setImageRatio(imageRatio);
                     message.setContact(contact);
                     message.setFileName(fileName);
                     message.setFileLength(fileLength);
                     message.fileId = fileId;
                     message.clientId = client.getUserId();
                     message.setStickerCategory(stickerCategory);
                     message.setStickerName(stickerName);
                     message.setState(lastMsgState);
                     // The direction depends only on whether the last sender is the current user.
                     if (!lastMsgSender.equals(client.getUserId())) {
                        message.msgType = Message.MsgType.RECEIVE;
                     } else {
                        message.msgType = Message.MsgType.SEND;
                     }

                     JSONObject metadata = lastMsgJson.optJSONObject("metadata");
                     if (metadata != null) {
                        message.setCustomData(metadata);
                     }
                  }

                  conversation.lastTimeNewMsg = lastTimeNewMsg;
                  conversation.lastMsgContent = lastMsgContent;
                  // The raw JSON is kept next to the parsed Message.
                  conversation.lastMsg = lastMsgJson != null ? lastMsgJson.toString() : "";
                  conversation.lastMessage = message;
                  list.add(conversation);
               }

               // Newest conversations first
               Collections.sort(list, (o1, o2) -> Long.compare(o2.getUpdateAt(), o1.getUpdateAt()));
               // The same list instance given to the callback below is read here on the database
               // executor, and each conversation is saved under the current user's id.
               client.getDatabaseExecutor().execute(() -> {
                  if (!StringUtils.isEmpty(list)) {
                     for(int i = 0; i < list.size(); ++i) {
                        Conversation conversation = list.get(i);
                        conversationDatabase.saveConversation(client.getUserId(), conversation);
                     }
                  }

               });
            }

            // Called on r == 0 even when listConvs was empty, in which case the list is empty.
            if (callbackListener != null) {
               callbackListener.onSuccess(list);
            }
         } else if (callbackListener != null) {
            // The server's code is kept, but the message text is fixed.
            callbackListener.onError(new MilatroError(r, "Failed to load conversations"));
         }
      } catch (JSONException e) {
         // Nothing reaches the listener on a parse error; it is only logged at SEVERE level.
         Logger.getLogger(ConversationListHandler.class.getName()).log(Level.SEVERE, null, e);
      }

   }
}
