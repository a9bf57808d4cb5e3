/*
 * Tests the singleton message store using messages built from JSON text. json writes one
 * notification record, messages turns flat id, app and time triples into parsed Message objects,
 * and ids reduces a list to its ids so order can be checked. setUp rebuilds the singleton before
 * each test. The first test also rebuilds it partway through and expects its earlier writes to
 * still be there. Other tests cover the five-message limit per category, JSON and Parcel round
 * trips, and the order of groups.
 */
package com.cybelix.game.android.message;

import android.os.Parcel;

import com.cybelix.game.android.message.model.Message;
import com.cybelix.game.android.message.model.MessageGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MessagesStoreTest {

	static String json(int id, String app, long time) {
		// The title is "T" plus the id, so json(3, "b", 300) gives title "T3", which the
		// persistence test reads back.
		return "{\"messageId\":" + id + ",\"action\":\"Notification\",\"lastModified\":" + time + ",\"appName\":\"" + app
				+ "\",\"value\":{\"title\":\"T" + id + "\",\"description\":\"D\",\"clickAction\":\"OpenURL\",\"clickValue\":{\"url\":\"http://127.0.0.1/" + id + "\"},\"deleteAction\":\"Launch\"}}";
	}

	static List<Message> messages(Object... idAppTime) {
		List<Message> list = new ArrayList<Message>();
		// The arguments must come in whole triples; a length that is not a multiple of three runs
		// past the end of the array.
		for (int i = 0; i < idAppTime.length; i += 3) {
			// Each triple must be Integer, String, Integer, so a long literal for the time would
			// fail the cast; the int time widens to long for json.
			list.add(Message.parse(json((Integer) idAppTime[i], (String) idAppTime[i + 1], (Integer) idAppTime[i + 2])));
		}
		return list;
	}

	private static List<Integer> ids(List<Message> list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Message m : list) {
			ids.add(m.getId());
		}
		return ids;
	}

	private MessagesStore store;

	@Before
	public void setUp() {
		// Destroying first makes getInstance build a new store rather than hand back the previous
		// test's object.
		MessagesStore.destroyInstance();
		store = MessagesStore.getInstance();
	}

	@Test
	public void storeKeepsMessagesAcrossANewStore() {
		assertEquals(3, store.putMessages(messages(1, "b", 100, 2, "a", 200, 3, "b", 300)));
		// A second message with an existing id is refused, so putMessage returns false and the
		// first copy stays.
		assertFalse(store.putMessage(messages(1, "b", 100).get(0)));
		assertTrue(store.putMessage(messages(4, "a", 400).get(0)));
		store.setMessageRead(3, true);
		store.deleteMessage(2);

		// After the store is rebuilt, the order 4, 3, 1 is newest time first, with 2 gone because
		// it was deleted. Message 3 is missing from the unread list because it was marked read.
		MessagesStore.destroyInstance();
		store = MessagesStore.getInstance();
		assertEquals(Arrays.asList(4, 3, 1), ids(store.getAllMessages()));
		assertEquals(Arrays.asList(4, 1), ids(store.getUnreadMessages()));
		assertEquals(2, store.getUnreadMessageCount());
		List<MessageGroup> groups = store.getMessageGroups();
		assertEquals(2, groups.size());
		assertEquals("a", groups.get(0).getName());
		// Group "b" counts 2 because it holds messages 1 and 3; the read message 3 still counts.
		assertEquals(2, groups.get(1).getCount());
		assertEquals("T3", store.getAllMessages().get(1).getTitle());

		store.clearMessages();
		store.refreshMessages();
		assertTrue(store.getAllMessages().isEmpty());
		// Once the store is cleared, groups come back as null rather than as an empty list.
		assertNull(store.getMessageGroups());
	}

	@Test
	public void aCategoryKeepsItsFiveNewestMessages() {
		// All eight are reported as added, but category "a" keeps only its five newest (7 to 3),
		// so 1 and 2 are gone and 8 from "b" follows by time.
		assertEquals(8, store.putMessages(messages(1, "a", 1, 2, "a", 2, 3, "a", 3, 4, "a", 4, 5, "a", 5, 6, "a", 6, 7, "a", 7, 8, "b", 1)));
		assertEquals(Arrays.asList(7, 6, 5, 4, 3, 8), ids(store.getAllMessages()));
	}

	@Test
	public void parseAndParcelReadWhatIsWrittenAndParseRejectsOtherMessages() {
		Message m = Message.parse("{\"messageId\":9,\"action\":\"Notification\",\"lastModified\":5,\"packageName\":\"p.q\",\"appName\":\"x\","
				+ "\"value\":{\"title\":\"T\"},\"local\":{\"read\":true}}");
		Message back = Message.parse(m.toString());
		assertEquals(9, back.getId());
		assertEquals(5, back.getTime());
		// When packageName is present it gives the category name. The next message has only
		// appName, so "news" is used instead.
		assertEquals("p.q", back.getCategoryName());
		assertTrue(back.isRead());
		assertEquals("T", back.getTitle());
		Message app = Message.parse(Message.parse(json(3, "news", 7)).toString());
		assertEquals("news", app.getCategoryName());
		assertFalse(app.isRead());
		// The second entry has action OpenURL and is dropped, leaving one message.
		assertEquals(1, Message.parseList("[" + json(1, "a", 1) + ",{\"messageId\":2,\"action\":\"OpenURL\"}]").size());
		// Null, empty, broken JSON and a lowercase "notification" action all give null, so the
		// action match is case-sensitive.
		for (String bad : new String[] { null, "", "{bad", "{\"messageId\":1,\"action\":\"notification\"}" }) {
			assertNull(bad, Message.parse(bad));
		}
		assertNull(Message.parseList("[bad"));
		Parcel parcel = Parcel.obtain();
		Message.parse("{\"messageId\":4,\"action\":\"Notification\"}").writeToParcel(parcel, 0);
		// The position is reset to the start so that the CREATOR reads back what was just written.
		parcel.setDataPosition(0);
		assertEquals(4, Message.CREATOR.createFromParcel(parcel).getId());
	}

	@Test
	public void productGroupsComeFirstByNameThenAppGroups() {
		List<Message> list = messages(1, "Z", 1);
		list.add(Message.parse("{\"messageId\":2,\"action\":\"Notification\",\"packageName\":\"p.b\"}"));
		list.add(Message.parse("{\"messageId\":3,\"action\":\"Notification\",\"packageName\":\"p.a\"}"));
		store.putMessages(list);
		List<String> names = new ArrayList<String>();
		for (MessageGroup group : store.getMessageGroups()) {
			names.add(group.getName());
		}
		// "Z" would sort before "p.a" by plain text order. The expected order shows that
		// package-named groups come first, sorted by name, and app groups follow.
		assertEquals(Arrays.asList("p.a", "p.b", "Z"), names);
	}
}
