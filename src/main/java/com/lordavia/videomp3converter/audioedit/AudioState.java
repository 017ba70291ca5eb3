package com.lordavia.videomp3converter.audioedit;

import java.nio.ByteBuffer;

/**
 * A snapshot of an AudioRegion's PCM data and format, kept on its undo and redo stacks.
 */
public class AudioState {
	private final int sampleRate;
	private final int channels;
	private final int bytesPerSample;
	private final ByteBuffer buffer;  // a copy of the PCM data, exactly its length
	private final String name;

	private AudioState(int sampleRate, int channels, int bytesPerSample, ByteBuffer buffer, String name){
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bytesPerSample = bytesPerSample;
		this.buffer = buffer;
		this.name = name;
	}

	/**
	 * Copies the first byteCount bytes of pcm; pcm's own position is left as it was.
	 */
	public static AudioState create(int sampleRate, int channels, int bytesPerSample, ByteBuffer pcm, int byteCount, String name){
		ByteBuffer source = pcm.duplicate();
		// Resets the duplicate to position 0 and full capacity, so the copy always starts at byte
		// 0 whatever pcm's position and limit are. byteCount above pcm's capacity makes limit()
		// throw IllegalArgumentException.
		source.clear();
		source.limit(byteCount);
		ByteBuffer copy = ByteBuffer.allocate(byteCount);
		copy.put(source);
		return new AudioState(sampleRate, channels, bytesPerSample, copy, name);
	}

	/**
	 * The PCM data, positioned just past its end, since AudioRegion takes the position as the
	 * data length.
	 */
	public ByteBuffer getBuffer(){
		// Every call resets the position to the end, so a caller that moved it gets it back at the
		// end on the next call.
		buffer.position(buffer.limit());
		return buffer;
	}

	public String getName(){ return name; }
	public int getChannels(){ return channels; }
	public int getBytesPerSample(){ return bytesPerSample; }
	public int getSampleRate(){ return sampleRate; }
}
