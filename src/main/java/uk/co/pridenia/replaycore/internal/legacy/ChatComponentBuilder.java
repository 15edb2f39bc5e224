/*
 * Turns a list of styled runs into one TextComponent per run, copying the colour and each style
 * flag that is set. The same optional click event is attached to every component, so the whole
 * message is clickable.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import uk.co.pridenia.replaycore.recorder.core.message.ChatFormat;

/**
 * Converts styled chat text into Bungee {@link BaseComponent} arrays.
 */
public final class ChatComponentBuilder {

	private ChatComponentBuilder() {
	}

	/**
	 * Converts styled chat text into component array.
	 *
	 * @param runs  styled runs
	 * @param event optional click event, or {@code null}
	 * @return component array
	 */
	public static BaseComponent[] toComponents(
			List<ChatFormat.Run> runs,
			ClickEvent event) {
		// A null or empty list still yields a one-element array holding empty text.
		if (runs == null || runs.isEmpty()) {
			return new BaseComponent[]{new TextComponent("")};
		}
		BaseComponent[] components = new BaseComponent[runs.size()];
		for (int index = 0; index < runs.size(); index++) {
			ChatFormat.Run run = runs.get(index);
			TextComponent component = new TextComponent(run.text());
			ChatColor color = colorFromCode(run.color());
			if (color != null) {
				component.setColor(color);
			}
			// Flags are only set when true, so a false flag leaves that style unset rather than
			// explicitly switched off.
			if (run.bold()) {
				component.setBold(true);
			}
			if (run.italic()) {
				component.setItalic(true);
			}
			if (run.underlined()) {
				component.setUnderlined(true);
			}
			if (run.strikethrough()) {
				component.setStrikethrough(true);
			}
			if (run.obfuscated()) {
				component.setObfuscated(true);
			}
			if (event != null) {
				component.setClickEvent(event);
			}
			components[index] = component;
		}
		return components;
	}

	private static ChatColor colorFromCode(char code) {
		// Code 0 means no colour, and a null result leaves the component uncoloured.
		if (code == 0) {
			return null;
		}
		return ChatColor.getByChar(code);
	}
}
