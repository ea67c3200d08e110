package org.belsavel.launcher;

import java.io.IOException;
import java.io.StringReader;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the forum's RSS 2.0 announcement feed into the rows of the
 * announcements panel.
 */
final class ForumFeed {

    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM uuuu", Locale.ENGLISH);

    private ForumFeed() {
    }

    /**
     * Returns at most limit items in feed order. A body that is not XML or has no channel
     * throws; a channel without items gives an empty list.
     */
    static List<LauncherWindow.Announcement> read(String feed, int limit, Function<String, Runnable> open)
            throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element rss = factory.newDocumentBuilder().parse(new InputSource(new StringReader(feed)))
                .getDocumentElement();
        Element channel = child(rss, null, "channel");
        if (channel == null) {
            throw new IOException("not an RSS feed");
        }
        List<LauncherWindow.Announcement> items = new ArrayList<>();
        NodeList nodes = channel.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < nodes.getLength() && items.size() < limit; i++) {
            Element item = (Element) nodes.item(i);
            String author = text(item, DC, "creator");
            if (author.isEmpty()) {
                author = text(item, null, "author");
            }
            String date = text(item, null, "pubDate");
            if (!date.isEmpty()) {
                date = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).format(DAY);
            }
            String meta = Stream.of(author, date).filter(s -> !s.isEmpty()).collect(Collectors.joining(" · "));
            String link = text(item, null, "link");
            items.add(new LauncherWindow.Announcement(text(item, null, "title"), meta,
                    link.isEmpty() ? null : open.apply(link)));
        }
        return items;
    }

    private static String text(Element parent, String namespace, String name) {
        Element e = child(parent, namespace, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static Element child(Element parent, String namespace, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())
                    && Objects.equals(namespace, n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }
}
