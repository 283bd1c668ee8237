/*
 * Holds the fixed emoji list offered by the picker as a single static array.
 */
package com.prirelia.chat;

/** The emoji palette. */
public final class Emojis {
    /**
     * Some entries add a variation selector or a zero-width joiner, so one entry can span several
     * chars and must be handled as a whole string.
     */
    public static final String[] ALL = {
            "😊", "😒", "😍", "😎", "😢",
            "😳", "🤐", "😴", "😭", "😅",
            "😠", "😜", "😁", "😲", "😔",
            "😓", "😫", "🤮", "🤭", "🙄",
            "😤", "😋", "😪", "😱", "😄",
            "😌", "🤬", "❓", "🤫", "😵",
            "🤪", "😞", "💀", "🔨", "👋",
            "🤏", "👏", "😏", "🥱", "🥺",
            "😨", "😘", "🔪", "🐷", "👄",
            "❤\ufe0f", "💔", "🎂", "💣", "💩",
            "🌙", "☀\ufe0f", "🤗", "👍", "👎",
            "🤝", "✌\ufe0f", "🙏", "👊", "👌",
            "🎁", "💪", "🙇", "😮", "😖",
            "😮\u200d💨", "👀", "🐶", "😂", "🕶\ufe0f",
            "🤦", "🫡", "🥰", "😑", "🍉",
            "🍺", "☕", "🌹", "🥀", "🍰",
            "🎉", "🔥", "✨", "⭐", "🌈",
            "🍀", "🎊", "🎈", "🎵", "💯",
            "🥳", "🤩", "😇", "🫶", "🤟",
            "💋", "🫦", "🥹", "🫠", "🤌",
            "🫰", "🤷"
    };

    /**
     * The private constructor prevents instantiation, since the class only holds the static list.
     */
    private Emojis() {
    }
}
