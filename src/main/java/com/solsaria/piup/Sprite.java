/*
 * Holds one sound slot's fixed settings from the audio file, plus a mutable state that
 * AnimSlot.load writes. AnimSlot reads the channel and volume for its level and looping for the
 * repeat count. It reads the priority through getSlotPriority and sourceIndex for the resource
 * name.
 */
package com.solsaria.piup;

/**
 * A sound slot as the audio file describes it (loadAudio, createSlot). state: 0 until its player
 * is made, 1 once it is ready, 2 when the player cannot be made.
 */
final class Sprite {
    private final int id;
    private final int channel;
    /**
     * Scaled by the channel's level in AnimSlot.update.
     */
    final int volume;
    private final int priority;
    private final boolean looping;
    final boolean preload;
    private final int sourceIndex;
    private final int offset;
    /**
     * Package-visible so that AnimSlot.load can set it to 1 or 2.
     */
    int state;

    Sprite(int id, int channel, int volume, int priority, boolean looping, boolean preload, int sourceIndex, int offset) {
        this.id = id;
        this.channel = channel;
        this.volume = volume;
        this.priority = priority;
        this.looping = looping;
        this.preload = preload;
        this.sourceIndex = sourceIndex;
        this.offset = offset;
    }

    int getId() {
        return id;
    }

    int getChannel() {
        return channel;
    }

    int getPriority() {
        return priority;
    }

    boolean isLooping() {
        return looping;
    }

    int getOffset() {
        return offset;
    }

    int getState() {
        return state;
    }

    // The slot whose sound data this one plays (itself unless shared): raw resource au<n>.
    int getSourceIndex() {
        return sourceIndex;
    }
}
