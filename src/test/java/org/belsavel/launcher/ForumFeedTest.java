package org.belsavel.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ForumFeedTest {

    private static String feed(String items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title>News</title>" + items + "</channel></rss>";
    }

    private static String item(int n) {
        return "<item><title>Post " + n + "</title><link>http://forum/" + n + "</link>"
                + "<dc:creator>Mod " + n + "</dc:creator><pubDate>" + (10 + n) + " Dec 2026 12:00:00 GMT</pubDate></item>";
    }

    @Test
    void readsTheFirstPostsWithMetaAndLinks() throws Exception {
        List<String> opened = new ArrayList<>();
        List<LauncherWindow.Announcement> posts = ForumFeed.read(
                feed(item(1) + item(2) + item(3) + item(4) + item(5) + item(6)), 4,
                link -> () -> opened.add(link));

        assertEquals(4, posts.size());
        for (int i = 0; i < 4; i++) {
            assertEquals("Post " + (i + 1), posts.get(i).title);
            assertEquals("Mod " + (i + 1) + " · " + (11 + i) + " Dec 2026", posts.get(i).meta);
        }
        posts.get(2).open.run();
        assertEquals(List.of("http://forum/3"), opened);
    }

    @Test
    void itemWithoutLinkOrDateIsUnclickableAndShowsTheAuthorAlone() throws Exception {
        List<LauncherWindow.Announcement> posts = ForumFeed.read(
                feed("<item><title>Plain</title><author>staff@forum</author></item>"), 4, link -> () -> { });

        assertNull(posts.get(0).open);
        assertEquals("staff@forum", posts.get(0).meta);
    }

    @Test
    void channelWithoutItemsGivesNoPosts() throws Exception {
        assertTrue(ForumFeed.read(feed(""), 4, link -> () -> { }).isEmpty());
    }

    @Test
    void bodyThatIsNotAFeedThrows() {
        assertThrows(Exception.class, () -> ForumFeed.read("<html><body>Forums</body></html>", 4, link -> () -> { }));
        assertThrows(Exception.class, () -> ForumFeed.read("Service unavailable", 4, link -> () -> { }));
    }
}
