/*
 * Builds a fixed-size, undecorated Swing launcher window whose whole surface is custom-painted: a
 * title strip with navigation links and window buttons, a hero area with a banner and a wrapped
 * tagline, an announcements card, and a bottom bar holding a status and progress area and a play
 * button. The constructor places every child at absolute bounds worked out from the layout
 * constants. The setters copy caller values into the children's fields and then repaint them. All
 * painters share one Fonts instance and the static helpers quality, wrap, clip and image, which
 * read fonts and images from classpath resources and fall back to SansSerif or null.
 */
package org.belsavel.launcher;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MultipleGradientPaint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Holds the frame and the three children that callers update later: the play button, the
 * announcements card and the status bar.
 */
final class LauncherWindow {
	static final int WIN_W = 760;
	static final int WIN_H = 460;

	/**
	 * Vertical bands are the title strip at 0..37, the hero at 38..383 and the bottom bar at
	 * 384..459.
	 */
	private static final int TITLE_H = 38;
	private static final int BAR_H = 76;
	private static final int INSET = 36;
	private static final int HERO_BOTTOM = WIN_H - BAR_H; // 384

	/**
	 * Left edge of the announcements card; with INSET 36 the card is 760 - 412 - 36 = 312 px wide.
	 */
	private static final int PANEL_X = 412;

	private static final Color BG = new Color(0x0B0F0E);
	private static final Color CHROME = new Color(0x080B0A);
	private static final Color LINE = new Color(255, 255, 255, 18);
	private static final Color FRAME = new Color(226, 176, 79, 72);

	private static final Color GOLD = new Color(0xE2B04F);
	private static final Color GOLD_HI = new Color(0xF4D38A);
	private static final Color RUNE = new Color(0x35E0A1);
	private static final Color TEXT = new Color(0xE7E3D9);
	private static final Color MUTED = new Color(0x8A918C);
	private static final Color DIM = new Color(0x69706B);
	private static final Color ERROR_RED = new Color(0xF08A7E);

	private final JFrame frame;
	private final Fonts fonts = new Fonts();
	/**
	 * Either image is null when its resource is missing.
	 */
	private final Image banner = image("banner.png");
	private final Image smallIcon = image("icon-32.png");

	private final PlayButton play;
	private final AnnouncementsPanel announcements;
	private final StatusBar status;

	/**
	 * Links are laid out right to left from the window buttons, so the list order reads left to
	 * right on screen; onPlay runs on each accepted play click.
	 */
	LauncherWindow(String title, String tagline, List<Link> links, Runnable onPlay) {
		frame = new JFrame(title);
		frame.setUndecorated(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The icon list can be empty if no icon resource is found.
		frame.setIconImages(icons());

		JPanel root = new Root(tagline);
		// With no layout manager, every child needs explicit setBounds, and pack takes the 760x460
		// preferred size from this panel.
		root.setLayout(null);
		root.setPreferredSize(new Dimension(WIN_W, WIN_H));

		// With right = 754, close spans x 720..753 and minimize spans 686..719.
		int right = WIN_W - 6;
		WindowButton close = new WindowButton(true, () -> System.exit(0));
		close.setBounds(right - 34, 5, 34, 28);
		WindowButton minimize = new WindowButton(false, () -> frame.setExtendedState(JFrame.ICONIFIED));
		minimize.setBounds(right - 68, 5, 34, 28);
		root.add(close);
		root.add(minimize);

		// Starts at 676, which leaves 6 px before the divider that Root paints at x 682. Each link
		// is placed left of the previous one with a 2 px gap, so a last link 80 px wide sits at
		// 596..675.
		int x = right - 68 - 4 - 6;
		for (int i = links.size() - 1; i >= 0; i--) {
			NavLink nav = new NavLink(links.get(i));
			int w = nav.preferredWidth();
			x -= w;
			nav.setBounds(x, 6, w, 26);
			root.add(nav);
			x -= 2;
		}

		announcements = new AnnouncementsPanel();
		// Bounds come to x 412, y 62, 312 wide and 384 - 38 - 48 = 298 high.
		announcements.setBounds(PANEL_X, TITLE_H + 24, WIN_W - PANEL_X - INSET, HERO_BOTTOM - TITLE_H - 48);
		root.add(announcements);

		play = new PlayButton(onPlay);
		// The button sits at x 572 and y 384 + 15 = 399, centred vertically in the 76 px bar.
		play.setBounds(WIN_W - 20 - 168, HERO_BOTTOM + (BAR_H - 46) / 2, 168, 46);
		root.add(play);

		status = new StatusBar();
		// Bounds come to x 36, y 396, 514 wide, so the bar ends at 550 with 22 px to spare before
		// the play button.
		status.setBounds(INSET, HERO_BOTTOM + 12, WIN_W - 2 * INSET - 174, 52);
		root.add(status);

		// Presses on buttons and links go to their own listeners, so only presses on bare panel
		// area can start a drag.
		MouseAdapter drag = new MouseAdapter() {
			private Point start;

			@Override
			public void mousePressed(MouseEvent e) {
				// Only a press in the title strip (y < 38) arms a drag; start keeps the press
				// offset inside the window.
				start = e.getY() < TITLE_H ? e.getPoint() : null;
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (start == null) {
					return;
				}
				Point at = e.getLocationOnScreen();
				// Subtracting the press offset from the screen point keeps the grabbed spot under
				// the cursor.
				frame.setLocation(at.x - start.x, at.y - start.y);
			}
		};
		root.addMouseListener(drag);
		root.addMouseMotionListener(drag);

		frame.setContentPane(root);
		frame.pack();
		// The 12 px rounded shape matches the radius of the border that Root paints last.
		frame.setShape(new RoundRectangle2D.Double(0, 0, WIN_W, WIN_H, 12, 12));
		frame.setLocationRelativeTo(null);
	}

	void show() {
		frame.setVisible(true);
	}

	void dispose() {
		frame.dispose();
	}

	JFrame frame() {
		return frame;
	}

	/**
	 * The error flag turns both the left text and the progress bar red.
	 */
	void setStatus(String left, String right, boolean error) {
		status.left = left;
		status.right = right;
		status.error = error;
		status.repaint();
	}

	/**
	 * A negative fraction starts the sweeping indeterminate animation. Zero or more stops it and
	 * draws a filled bar, with values above 1 clamped when painted.
	 */
	void setProgress(double fraction) {
		status.setProgress(fraction);
	}

	/**
	 * Null shows "Checking server..." instead of an online or offline dot.
	 */
	void setServer(Boolean online) {
		status.server = online;
		status.repaint();
	}

	void setClientVersion(String version) {
		status.clientVersion = version;
		status.repaint();
	}

	/**
	 * Disabling makes Hoverable ignore clicks and makes PlayButton paint its grey style.
	 */
	void setButton(String text, boolean enabled) {
		play.text = text;
		play.setEnabled(enabled);
		play.setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		play.repaint();
	}

	/**
	 * The message shows only while items is empty; a null viewAll hides the footer link and makes
	 * it unclickable.
	 */
	void setAnnouncements(List<Announcement> items, String message, Runnable viewAll) {
		announcements.items = items;
		announcements.message = message;
		announcements.viewAll = viewAll;
		announcements.repaint();
	}

	/**
	 * The icon is a resource name under images/, and open runs when the link is clicked.
	 */
	static final class Link {
		final String label;
		final String icon;
		final Runnable open;

		Link(String label, String icon, Runnable open) {
			this.label = label;
			this.icon = icon;
			this.open = open;
		}
	}

	private final class Root extends JPanel {
		private final String tagline;

		Root(String tagline) {
			this.tagline = tagline;
			setBackground(BG);
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			// Paint order matters: the hero goes first, then the chrome bars cover its top and
			// bottom, and the outer border goes last so nothing overdraws it.
			Graphics2D g = quality(graphics);
			g.setColor(BG);
			g.fillRect(0, 0, WIN_W, WIN_H);

			paintHero(g);

			g.setColor(CHROME);
			g.fillRect(0, 0, WIN_W, TITLE_H);
			g.fillRect(0, HERO_BOTTOM, WIN_W, BAR_H);
			g.setColor(LINE);
			g.fillRect(0, TITLE_H - 1, WIN_W, 1);
			g.fillRect(0, HERO_BOTTOM, WIN_W, 1);
			// Vertical hairline at x 682 separating the nav links from the window buttons.
			g.fillRect(WIN_W - 78, 10, 1, 18);

			g.drawImage(smallIcon, 14, 10, 18, 18, null);
			g.setFont(fonts.tracked(fonts.semiBold, 12f, 0.06f));
			g.setColor(new Color(0xBFC4BF));
			g.drawString(frame.getTitle().toUpperCase(), 41, 24);

			g.setColor(FRAME);
			g.setStroke(new BasicStroke(1f));
			g.draw(new RoundRectangle2D.Double(0.5, 0.5, WIN_W - 1, WIN_H - 1, 12, 12));
			// Disposes only the copy made by quality, not the Graphics Swing passed in.
			g.dispose();
		}

		private void paintHero(Graphics2D g) {
			// The hero band is 384 - 38 = 346 px tall.
			int h = HERO_BOTTOM - TITLE_H;
			g.setPaint(new GradientPaint(0, TITLE_H, new Color(0x0E1413), 0, HERO_BOTTOM, BG));
			g.fillRect(0, TITLE_H, WIN_W, h);

			glow(g, WIN_W * 0.78f, TITLE_H + h * 0.4f, 420, 240, new Color(53, 224, 161, 30));
			glow(g, WIN_W * 0.15f, TITLE_H + h * 0.2f, 530, 210, new Color(226, 176, 79, 18));

			int bannerW = 330;
			// Keeps a 720:193 aspect ratio: 330 * 193 / 720 = 88 after integer division.
			int bannerH = bannerW * 193 / 720;
			g.setFont(fonts.regular.deriveFont(13.5f));
			List<String> lines = wrap(tagline, g.getFontMetrics(), bannerW);
			int blockH = bannerH + 8 + lines.size() * 20;
			// Centres the banner and text block in the hero, 6 px high. With two tagline lines
			// blockH = 88 + 8 + 40 = 136, so top = 38 + 105 - 6 = 137.
			int top = TITLE_H + (h - blockH) / 2 - 6;

			g.drawImage(banner, INSET - 8, top, bannerW, bannerH, null);

			g.setColor(MUTED);
			int y = top + bannerH + 22;
			for (String line : lines) {
				g.drawString(line, INSET, y);
				y += 20;
			}
		}

		/**
		 * Scaling y by ry/rx turns a circle of radius rx into an ellipse rx by ry. The gradient
		 * fades from the colour to the same colour at alpha 0 at the rim, and a copy of g keeps
		 * the transform from leaking.
		 */
		private void glow(Graphics2D g, float cx, float cy, float rx, float ry, Color color) {
			Graphics2D e = (Graphics2D) g.create();
			e.translate(cx, cy);
			e.scale(1, ry / rx);
			e.setPaint(new RadialGradientPaint(
					new Point2D.Float(0, 0),
					rx,
					new float[] { 0f, 1f },
					new Color[] { color,
							new Color(color.getRed(), color.getGreen(), color.getBlue(), 0) },
					MultipleGradientPaint.CycleMethod.NO_CYCLE));
			e.fill(new Ellipse2D.Float(-rx, -rx, 2 * rx, 2 * rx));
			e.dispose();
		}
	}

	/**
	 * A click fires only when the press began on this component, the release lands inside it and
	 * the component is enabled. Leaving clears pressed, so dragging out and back in does not
	 * click.
	 */
	private static abstract class Hoverable extends JComponent {
		boolean hover;
		boolean pressed;

		Hoverable() {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					hover = true;
					repaint();
				}

				@Override
				public void mouseExited(MouseEvent e) {
					hover = false;
					pressed = false;
					repaint();
				}

				@Override
				public void mousePressed(MouseEvent e) {
					pressed = true;
					repaint();
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// e.getPoint() is in this component's coordinates, which is what contains
					// expects.
					boolean click = pressed && contains(e.getPoint()) && isEnabled();
					pressed = false;
					repaint();
					if (click) {
						clicked();
					}
				}
			});
		}

		abstract void clicked();
	}

	private final class NavLink extends Hoverable {
		private final Link link;
		private final Image icon;
		private final Font font = fonts.medium(12f);

		NavLink(Link link) {
			this.link = link;
			this.icon = image(link.icon);
			setToolTipText(null);
		}

		int preferredWidth() {
			// Sums a 9 px lead, the 14 px icon, a 9 px gap, the label width and an 11 px tail; the
			// label is drawn at x 32 to match.
			return 9 + 14 + 9 + getFontMetrics(font).stringWidth(link.label) + 11;
		}

		@Override
		void clicked() {
			link.open.run();
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = quality(graphics);
			if (hover) {
				g.setColor(new Color(255, 255, 255, 13));
				g.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
			}

			Graphics2D faded = (Graphics2D) g.create();
			// The icon draws at 62% opacity unless the link is hovered.
			faded.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, hover ? 1f : 0.62f));
			faded.drawImage(icon, 11, 6, 14, 14, null);
			faded.dispose();

			g.setFont(font);
			g.setColor(hover ? Color.WHITE : new Color(0xAAB0AB));
			g.drawString(link.label, 9 + 14 + 9, 17);
			g.dispose();
		}
	}

	private static final class WindowButton extends Hoverable {
		private final boolean close;
		private final Runnable action;

		WindowButton(boolean close, Runnable action) {
			this.close = close;
			this.action = action;
			// Overrides the hand cursor that Hoverable sets.
			setCursor(Cursor.getDefaultCursor());
		}

		@Override
		void clicked() {
			action.run();
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = quality(graphics);
			if (hover) {
				g.setColor(close ? new Color(0xB3261E) : new Color(255, 255, 255, 16));
				g.fillRoundRect(2, 0, getWidth() - 4, getHeight(), 8, 8);
			}
			g.setColor(hover ? Color.WHITE : new Color(0x7D847F));
			g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// The close cross spans 8 px each way and the minimize dash 10 px, both centred.
			int cx = getWidth() / 2;
			int cy = getHeight() / 2;
			if (close) {
				g.drawLine(cx - 4, cy - 4, cx + 4, cy + 4);
				g.drawLine(cx + 4, cy - 4, cx - 4, cy + 4);
			} else {
				g.drawLine(cx - 5, cy, cx + 5, cy);
			}
			g.dispose();
		}
	}

	/**
	 * A null open leaves that row unclickable and unhighlighted.
	 */
	static final class Announcement {
		final String title;
		final String meta;
		final Runnable open;

		Announcement(String title, String meta, Runnable open) {
			this.title = title;
			this.meta = meta;
			this.open = open;
		}
	}

	private final class AnnouncementsPanel extends JComponent {
		/**
		 * With the card's 298 px height the footer band starts at 256, so rows from y 46 fit (256
		 * - 46) / 52 = 4 whole rows.
		 */
		private static final int HEADER_H = 46;
		private static final int ROW_H = 52;
		private static final int FOOTER_H = 42;
		private static final int PAD = 16;

		List<Announcement> items = new ArrayList<>();
		String message = "Loading announcements...";
		Runnable viewAll;

		/**
		 * Uses rowAt's codes: -2 is nothing, -1 is the footer, and 0 or more is an item row.
		 */
		private int hoverRow = -2;

		AnnouncementsPanel() {
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					int row = rowAt(e.getY());
					if (row != hoverRow) {
						hoverRow = row;
						// The cursor and repaint change only when the hovered row changes, not on
						// every mouse move.
						setCursor(Cursor.getPredefinedCursor(row != -2 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
						repaint();
					}
				}

				@Override
				public void mouseExited(MouseEvent e) {
					hoverRow = -2;
					repaint();
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					int row = rowAt(e.getY());
					// The footer maps to viewAll, an item row to its open action, and -2 to
					// nothing.
					Runnable open = row == -1 ? viewAll : row >= 0 ? items.get(row).open : null;
					if (open != null) {
						open.run();
					}
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		// Returns the clickable item row, -1 for the footer link, or -2 for nothing clickable.
		private int rowAt(int y) {
			// Checked first, so any row painted into the footer band counts as the footer.
			if (y >= getHeight() - FOOTER_H) {
				return viewAll == null ? -2 : -1;
			}
			// Division truncates toward zero, so y = 10 gives (10 - 46) / 52 = 0. The y < HEADER_H
			// test below rejects that. y = 120 gives row 1.
			int row = (y - HEADER_H) / ROW_H;
			if (y < HEADER_H || row >= items.size() || items.get(row).open == null) {
				return -2;
			}
			return row;
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = quality(graphics);
			int w = getWidth();
			int h = getHeight();

			g.setColor(new Color(17, 23, 21, 215));
			// Using w - 1 and h - 1 keeps the outline's right and bottom edges inside the
			// component.
			g.fillRoundRect(0, 0, w - 1, h - 1, 12, 12);
			g.setColor(LINE);
			g.drawRoundRect(0, 0, w - 1, h - 1, 12, 12);

			g.setFont(fonts.tracked(fonts.bold, 10.5f, 0.12f));
			g.setColor(GOLD);
			g.drawString("ANNOUNCEMENTS", PAD, 28);

			g.setColor(LINE);
			g.fillRect(PAD, HEADER_H - 1, w - 2 * PAD, 1);

			if (items.isEmpty()) {
				g.setFont(fonts.regular.deriveFont(12.5f));
				g.setColor(MUTED);
				int y = HEADER_H + 30;
				for (String line : wrap(message, g.getFontMetrics(), w - 2 * PAD)) {
					g.drawString(line, PAD, y);
					y += 19;
				}
			}
			for (int i = 0; i < items.size(); i++) {
				Announcement item = items.get(i);
				int top = HEADER_H + i * ROW_H;
				// Only a clickable row can be hoverRow, so unclickable rows never highlight.
				if (i == hoverRow) {
					g.setColor(new Color(255, 255, 255, 9));
					g.fillRect(1, top, w - 2, ROW_H);
				}
				g.setFont(fonts.semiBold.deriveFont(13f));
				g.setColor(i == hoverRow ? Color.WHITE : TEXT);
				g.drawString(clip(item.title, g.getFontMetrics(), w - 2 * PAD), PAD, top + 22);

				g.setFont(fonts.regular.deriveFont(11.5f));
				g.setColor(MUTED);
				g.drawString(clip(item.meta, g.getFontMetrics(), w - 2 * PAD), PAD, top + 39);

				// No separator follows the last row.
				if (i < items.size() - 1) {
					g.setColor(LINE);
					g.fillRect(PAD, top + ROW_H - 1, w - 2 * PAD, 1);
				}
			}

			if (viewAll != null) {
				g.setColor(LINE);
				g.fillRect(1, h - FOOTER_H, w - 2, 1);
				g.setFont(fonts.medium(12f));
				g.setColor(hoverRow == -1 ? Color.WHITE : GOLD_HI);
				g.drawString("View all on the forums ›", PAD, h - 16);
			}
			g.dispose();
		}
	}

	private final class PlayButton extends Hoverable {
		String text = "PLAY";
		private final Runnable action;

		PlayButton(Runnable action) {
			this.action = action;
		}

		@Override
		void clicked() {
			action.run();
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = quality(graphics);
			int w = getWidth();
			int h = getHeight();
			RoundRectangle2D shape = new RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, 12, 12);

			if (!isEnabled()) {
				g.setColor(new Color(0x1D2321));
				g.fill(shape);
				g.setColor(new Color(255, 255, 255, 20));
				g.draw(shape);
			} else {
				// Pressed uses the darkest gold pair, hover the lightest, and idle sits between.
				Color top = pressed ? new Color(0xD9A441) : hover ? new Color(0xF8DC98) : new Color(0xF2CF7F);
				Color bottom = pressed ? new Color(0xC28E33) : hover ? new Color(0xE3B04C) : new Color(0xD9A441);
				g.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
				g.fill(shape);
				g.setColor(new Color(255, 255, 255, 110));
				g.drawLine(6, 1, w - 7, 1);
				g.setColor(new Color(0x8A6420));
				g.draw(shape);
			}

			g.setFont(fonts.tracked(fonts.bold, 15f, 0.16f));
			FontMetrics m = g.getFontMetrics();
			g.setColor(isEnabled() ? new Color(0x1D1405) : new Color(0x6B716D));
			int tw = m.stringWidth(text);
			// The baseline (h - height) / 2 + ascent centres the text box vertically; horizontally
			// it is centred and moved 1 px right.
			g.drawString(text, (w - tw) / 2 + 1, (h - m.getHeight()) / 2 + m.getAscent());
			g.dispose();
		}
	}

	private final class StatusBar extends JComponent {
		String left = " ";
		String right = "";
		boolean error;
		Boolean server;
		String clientVersion;

		/**
		 * A negative value means indeterminate, painted as the sweep.
		 */
		private double progress = -1;
		private float sweep;
		private final Timer animation = new Timer(16, e -> {
			// sweep cycles 0..1.4 in 0.012 steps every 16 ms, about 117 ticks or 1.9 s per pass.
			sweep = (sweep + 0.012f) % 1.4f;
			repaint();
		});

		void setProgress(double fraction) {
			progress = fraction;
			if (fraction < 0) {
				animation.start();
			} else {
				animation.stop();
			}
			repaint();
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = quality(graphics);
			int w = getWidth();

			g.setFont(fonts.regular.deriveFont(12f));
			FontMetrics m = g.getFontMetrics();
			g.setColor(error ? ERROR_RED : new Color(0xCFD3CE));
			// The left text is clipped so it stops 16 px short of the right-aligned text.
			g.drawString(clip(left, m, w - m.stringWidth(right) - 16), 0, 13);
			g.setColor(MUTED);
			g.drawString(right, w - m.stringWidth(right), 13);

			int ty = 21;
			g.setColor(new Color(0x1B2220));
			g.fillRoundRect(0, ty, w, 4, 4, 4);

			Color from = error ? new Color(0x8F2A22) : new Color(0x1F8F66);
			Color to = error ? ERROR_RED : RUNE;
			if (progress >= 0) {
				// For example w = 514 and progress 0.5 fill 257 px. A rounded width of 0 draws
				// nothing.
				int fw = (int) Math.round(w * Math.min(1, progress));
				if (fw > 0) {
					g.setPaint(new GradientPaint(0, 0, from, Math.max(fw, 1), 0, to));
					g.fillRoundRect(0, ty, fw, 4, 4, 4);
				}
			} else {
				int segment = w * 3 / 10;
				// Segment start runs from -0.4w to 1.0w, and the segment is 0.3w wide, so it
				// slides in from off the left edge and out past the right.
				int sx = (int) ((sweep - 0.4f) * w);
				Graphics2D clip = (Graphics2D) g.create();
				// Clipping to the track trims the segment where it sticks out past the rounded
				// ends.
				clip.clip(new RoundRectangle2D.Double(0, ty, w, 4, 4, 4));
				clip.setPaint(new GradientPaint(sx, 0, from, sx + segment, 0, to));
				clip.fillRect(sx, ty, segment, 4);
				clip.dispose();
			}

			g.setFont(fonts.regular.deriveFont(11f));
			m = g.getFontMetrics();
			int x = 0;
			int by = 46;
			if (server != null) {
				Color dot = server ? RUNE : new Color(0xE0574A);
				// A 10 px halo at alpha 60 sits behind the 6 px solid dot; both are offset so they
				// centre on the same point.
				g.setColor(new Color(dot.getRed(), dot.getGreen(), dot.getBlue(), 60));
				g.fill(new Ellipse2D.Double(x - 2, by - 8.5, 10, 10));
				g.setColor(dot);
				g.fill(new Ellipse2D.Double(x, by - 6.5, 6, 6));
				x += 12;
				String label = server ? "Server online" : "Server offline";
				g.setColor(server ? new Color(0x9FE3C6) : ERROR_RED);
				g.drawString(label, x, by);
				// Each item advances x by its width plus 16 px, so the server, client and launcher
				// labels form one row.
				x += m.stringWidth(label) + 16;
			} else {
				g.setColor(DIM);
				g.drawString("Checking server...", x, by);
				x += m.stringWidth("Checking server...") + 16;
			}
			g.setColor(DIM);
			if (clientVersion != null) {
				String text = "Client " + clientVersion;
				g.drawString(text, x, by);
				x += m.stringWidth(text) + 16;
			}
			g.drawString("Launcher " + Launcher.VERSION, x, by);
			g.dispose();
		}
	}

	/**
	 * Font.createFont returns a 1 pt font, so every caller derives a size. The fallback style
	 * stands in for the missing weight.
	 */
	private static final class Fonts {
		final Font regular = load("Inter-Regular.ttf", Font.PLAIN);
		final Font semiBold = load("Inter-SemiBold.ttf", Font.BOLD);
		final Font bold = load("Inter-Bold.ttf", Font.BOLD);
		private final Font medium = load("Inter-Medium.ttf", Font.PLAIN);

		Font medium(float size) {
			return medium.deriveFont(size);
		}

		Font tracked(Font font, float size, float tracking) {
			// TRACKING adds spacing as a fraction of the point size: 0.06 at 12 pt adds about 0.72
			// pt per glyph.
			return font.deriveFont(size).deriveFont(Map.of(TextAttribute.TRACKING, tracking));
		}

		private static Font load(String name, int fallbackStyle) {
			try (InputStream in = LauncherWindow.class.getResourceAsStream("fonts/" + name)) {
				if (in != null) {
					return Font.createFont(Font.TRUETYPE_FONT, in);
				}
			} catch (Exception ignored) {
			}
			return new Font("SansSerif", fallbackStyle, 12);
		}
	}

	private static Graphics2D quality(Graphics graphics) {
		// Works on a copy, so these hints never reach the caller's Graphics; every painter
		// disposes the copy.
		Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return g;
	}

	/**
	 * Splits on single spaces and breaks only when the current line is non-empty, so a word wider
	 * than width still gets its own line. Empty text yields no lines.
	 */
	private static List<String> wrap(String text, FontMetrics m, int width) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			String next = line.length() == 0 ? word : line + " " + word;
			if (m.stringWidth(next) > width && line.length() > 0) {
				lines.add(line.toString());
				line = new StringBuilder(word);
			} else {
				line = new StringBuilder(next);
			}
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines;
	}

	/**
	 * Drops characters from the end until the prefix plus an ellipsis fits, measuring each prefix,
	 * and can return the ellipsis alone.
	 */
	private static String clip(String text, FontMetrics m, int width) {
		if (m.stringWidth(text) <= width) {
			return text;
		}
		String end = "…";
		int n = text.length();
		while (n > 0 && m.stringWidth(text.substring(0, n) + end) > width) {
			n--;
		}
		return text.substring(0, n) + end;
	}

	private static List<Image> icons() {
		List<Image> icons = new ArrayList<>();
		// Missing sizes are skipped, so the list holds only icons that loaded.
		for (String size : new String[] { "16", "32", "48", "256" }) {
			Image icon = image("icon-" + size + ".png");
			if (icon != null) {
				icons.add(icon);
			}
		}
		return icons;
	}

	private static Image image(String name) {
		try (InputStream in = LauncherWindow.class.getResourceAsStream("images/" + name)) {
			// Returns null when the resource is absent, and ImageIO.read also returns null when no
			// reader understands the data.
			return in == null ? null : ImageIO.read(in);
		} catch (IOException e) {
			return null;
		}
	}
}
