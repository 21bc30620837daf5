/*
 * Builds MainActivity through Robolectric's create, start and resume steps and prints one text
 * summary of the main screen. The summary lists the tab titles, the username and password text
 * with their hints, every server and payload spinner entry with the selected one starred, and the
 * connect button's label. It asserts nothing; the printed text is its only output.
 */
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;

import io.github.norvedor.openvpnssl.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import reapervpn.tk.R;

/**
 * Starts the app under Robolectric, its host here, and prints what its main screen shows:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder screen = new StringBuilder("Tabs:");
        // Indexes stay below getTabCount, so getTabAt always finds a tab here.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append(' ').append(tabs.getTabAt(i).getText());
        }
        EditText username = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);
        screen.append("\nUsername: [").append(username.getText()).append("] (").append(username.getHint()).append(')')
                .append("\nPassword: [").append(password.getText()).append("] (").append(password.getHint()).append(')');
        list(screen.append("\nServers:"), activity.findViewById(R.id.server));
        list(screen.append("\nPayloads:"), activity.findViewById(R.id.payload));
        Button connect = activity.findViewById(R.id.connect);
        System.out.println(screen.append("\nButton: [").append(connect.getText()).append(']'));
    }

    private static void list(StringBuilder screen, Spinner spinner) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // For example, items A and B with B selected give " A *B".
            screen.append(i == spinner.getSelectedItemPosition() ? " *" : " ").append(spinner.getItemAtPosition(i));
        }
    }
}
