package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.school.student.fragment.ChatFragment;
import com.zalmetix.school.student.fragment.ConnectedFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chatting with the tutor, from the connected screen's Chat button to leaving the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    private static Object fragment(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().get(0);
    }

    private static ConnectedFragment signIn(Host host) {
        host.signIn("Ann", "R1");
        return (ConnectedFragment) fragment(host);
    }

    /** What each row of the chat list shows, its lines joined by ": ". */
    private static List<String> rows(Host host) {
        ListView list = (ListView) host.top().findViewById(R.id.chatMessageList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(TextUtils.join(": ", Host.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** The Send button acts on the finger lifting. */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String screen(Host host) {
        return host.top().getIntent().getAction();
    }

    @Test
    public void chatWithTheTutor() {
        Host host = Host.launch();
        TutorConsole tutor = TutorConsole.serve("R1");
        ConnectedFragment connected = signIn(host);
        assertEquals(R.drawable.selector_transparent, background(connected.mChatButton));

        // The student asks for a chat and the tutor starts one.
        connected.mChatButton.performClick();
        host.pump();
        assertEquals(1, tutor.getChatRequestCount());
        tutor.startChat();
        host.pump();
        assertEquals(ChatFragment.class.getCanonicalName(), screen(host));
        assertEquals("Chat", Host.texts(host.top().getWindow().getDecorView()).get(0));
        assertEquals(Arrays.asList("Ann has joined the chat"), rows(host));

        // Send, an empty box, the keyboard's send action; then the tutor's lines arrive.
        EditText box = (EditText) host.top().findViewById(R.id.chatBox);
        View send = host.top().findViewById(R.id.send);
        box.setText("hello");
        touch(send);
        touch(send);
        box.setText("second");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        tutor.sendChatLine("hi Ann");
        tutor.sendChatLine("how are you");
        host.pump();
        assertEquals(Arrays.asList("hello", "second"), tutor.getChatLines());
        assertEquals("", box.getText().toString());
        List<String> all = Arrays.asList("Ann has joined the chat", "Ann: hello", "Ann: second", "Tutor: hi Ann",
                "Tutor: how are you");
        assertEquals(all, rows(host));

        // While the chat exists the Chat button is green and opens it again.
        host.back();
        connected = (ConnectedFragment) fragment(host);
        assertEquals(R.drawable.selector_transparent_green, background(connected.mChatButton));
        connected.mChatButton.performClick();
        host.pump();
        assertEquals(all, rows(host));
        assertEquals(1, tutor.getChatRequestCount());

        // "Leave chat" from the overflow ends the chat and goes back.
        Spinner overflow = (Spinner) host.top().findViewById(com.zalmetix.library.R.id.iconSpinner);
        View leave = overflow.getAdapter().getDropDownView(0, null, new ListView(host.top()));
        assertEquals(Arrays.asList("Leave chat"), Host.texts(leave));
        leave.performClick();
        host.pump();
        assertFalse(tutor.isChatActive());
        connected = (ConnectedFragment) fragment(host);
        assertEquals(R.drawable.selector_transparent, background(connected.mChatButton));
    }

    @Test
    public void chatScreenClosesWhenTheTutorEndsItOrTheSessionDrops() {
        Host host = Host.launch();
        TutorConsole tutor = TutorConsole.serve("R1");
        signIn(host);
        tutor.startChat();
        host.pump();
        tutor.endChat();
        host.pump();
        assertEquals(ConnectedFragment.class.getCanonicalName(), screen(host));
        assertEquals(R.drawable.selector_transparent, background(((ConnectedFragment) fragment(host)).mChatButton));

        // A second chat; the first chat screen is gone and no longer listens to the session.
        tutor.startChat();
        host.pump();
        assertEquals(ChatFragment.class.getCanonicalName(), screen(host));
        // ended with the connected screen in front: the next tap on Chat asks for a new chat
        host.back();
        tutor.endChat();
        host.pump();
        ((ConnectedFragment) fragment(host)).mChatButton.performClick();
        host.pump();
        assertEquals(1, tutor.getChatRequestCount());
        tutor.startChat();
        host.pump();
        tutor.disconnect();
        host.pump();
        assertFalse(ChatFragment.class.getCanonicalName().equals(screen(host)));
    }
}
