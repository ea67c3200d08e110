// Stand-in for the RuneLite client that the launcher downloads and starts: a small window
// titled "RuneLite", no game. GameSite.java compiles it and serves it as /runelite.jar.

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class RuneLite {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("RuneLite");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JLabel("This window stands in for the RuneLite client.", SwingConstants.CENTER));
            frame.setSize(420, 160);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
