package com.lordavia.videomp3converter.audioedit;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.czt.mp3recorder.util.LameUtil;
import com.lordavia.common.util.LogUtil;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.ad.AnalyticsTracker;
import com.lordavia.videomp3converter.audio.AudioFormats;
import com.lordavia.videomp3converter.audio.header.AacHeader;
import com.lordavia.videomp3converter.audio.header.WavHeader;
import com.lordavia.videomp3converter.audio.util.ByteUtils;
import com.lordavia.videomp3converter.audio.util.error.CodecException;
import com.lordavia.videomp3converter.audio.util.io.ByteBufferInputStream;
import com.lordavia.videomp3converter.audio.util.io.ByteBufferOutputStream;
import com.lordavia.videomp3converter.audio.util.io.Resampler;
import com.lordavia.videomp3converter.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRegion {
	public interface ProgressListener {
		/**
		 * Will be called by AudioRegion to give the progress of loading or recording.
		 * @param fractionComplete the fraction complete while loading, the recorded seconds while recording
		 * @return false if loading should be terminated
		 */
		public boolean onProgress(double fractionComplete);
	}

	// notified when a recording has been finished
	public interface AudioLoadListener extends ProgressListener{
		public void onLoaded(AudioRegion as);
	}

	/**
	 * Being a non-static inner class, an instance can only be created through an AudioRegion
	 * instance.
	 */
	public class AudioException extends Exception{
		public AudioException(String message){
			super(message);
		}
	}

	private ProgressListener listener = null;
	private File file = null;
	private String name;  // file name
	private String extension;  // mp3  (extension)
	private int fileSize;  // size of file in bytes

	private int sampleRate;  // samples per second
	private int sampleCount;  // total number of samples per channel
	private int channels;  // mono = 1, stereo = 2
	private int bytesPerSample;   // 1 = 8-bit, 2 = 16-bit
	private int[] peaks;   // square root of the peak amplitude of each frame
	private int[] barSpacings; // bar spacing for each frame
	private int[] barTimes; // bar position for each frame
	private AtomicBoolean pauseRequested = new AtomicBoolean(false); //for recording, are we requesting pause?
	private AtomicBoolean cancelRequested = new AtomicBoolean(false); // for recording, are we requesting cancel?
	private AtomicBoolean stopped = new AtomicBoolean(true); // for recording, are we currently running?

	private boolean saved = false;
	private int waveformCount; // number of entries in the waveform
	/**
	 * At 44100 Hz this is 705 samples.
	 */
	private int waveStep; // number of samples in 16 ms

	private ByteBuffer pcmBuffer; // decoded PCM data
	private ShortBuffer sampleBuffer; // short view of the PCM data
	private int minBufferSize; // rec: minimum size for the recording buff
	private boolean recording; // rec: has recording been initialized

	// undo and redo stacks
	private List<AudioState> undoStack;
	private List<AudioState> redoStack;

	private AudioRegion(){
		// initialize the undo and redo stacks
		undoStack = new ArrayList<AudioState>();
		redoStack = new ArrayList<AudioState>();
	}

	public boolean hasUndo(){
		return undoStack.size() > 0;
	}

	public boolean hasRedo(){
		return redoStack.size() > 0;
	}

	public static String[] getSupportedExtensions(){
		return new String[]{ "mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg" };
	}

	// Creates an empty object to record into
	public static AudioRegion createForRecording(AudioLoadListener listener){
		// Recording reports only through the listener, so there is no region without one.
		if(listener == null){
			return null;
		}else{
			AudioRegion as = new AudioRegion();
			as.setListener(listener);
			return as;
		}
	}

	// Reads in an audio file; returns null if the extension is not supported
	public static AudioRegion open(String filename, ProgressListener listener) throws FileNotFoundException, IOException, AudioException{
		// A missing file throws, but an unsupported extension returns null. The match is on the
		// lowercased text after the last dot.
		File infile = new File(filename);
		if(!infile.exists()) throw new FileNotFoundException(filename);
		String name = infile.getName().toLowerCase();
		String[] components = name.split("\\.");
		if(components.length < 2) return null;
		if(!Arrays.asList(getSupportedExtensions()).contains(components[components.length - 1])){
			return null;
		}

		AudioRegion as = new AudioRegion();
		as.setListener(listener);
		as.decodeFile(infile);
		return as;
	}

	public String getName(){ return name; }
	public int getSampleRate(){ return sampleRate; }
	public int getChannels(){ return channels; }
	public int getSampleCount(){ return sampleCount; }
	public int getWaveformCount(){ return waveformCount; }  // number of elements in the waveform array
	/**
	 * Fixed waveform frame size, also used to turn frame indexes into seconds on export.
	 */
	public int getSamplesPerFrame(){ return 1024; }
	public int[] getPeaks(){ return peaks; }  // waveform peaks array for drawing

	// read-only view of the samples
	public ShortBuffer getBuffer(){
		// The view shares the samples but has its own position, and it cannot write back.
		return sampleBuffer != null ? sampleBuffer.asReadOnlyBuffer() : null;
	}

	/**
	 *    ***UTILITY FUNCTIONS***
	 *************************************************************************/
	public static byte[] convertSample(ByteBuffer bb, int bytesPerSample, int channels){
		// Always produces 16-bit output. An 8-bit input consumes one byte and is scaled by 256
		// (e.g. 16 becomes 4096). A 16-bit input consumes two bytes.
		byte[] buff = new byte[2];  // output byte array
		bb.get(buff, 0, 1); // get the first byte
		if(bytesPerSample == 1){
			byte[] highByte = ByteUtils.toBytes((short) (buff[0] * 256), ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			buff[0] = highByte[0];
			buff[1] = highByte[1];
		}else{
			bb.get(buff, 1, 1);
		}

		// A mono sample is duplicated into a left/right pair, so conversion always yields stereo
		// frames. The result is 4 bytes for mono input and 2 bytes for stereo input.
		if(channels == 1){
		return new byte[] {
			buff[0],
			buff[1],
			buff[0],
			buff[1]};
		}else{
			return buff;
		}
	}

	/**
	 *    ***EDITING FUNCTIONS***
	 *************************************************************************/
	/**
	 * Inserts the selection between startTime and endTime of another region into this one.
	 * @param as the region to take the selection from
	 * @param startTime start of the selection, in seconds
	 * @param endTime end of the selection, in seconds
	 * @param byteOffset byte position to insert at; a negative value appends to the end
	 * @throws CodecException if the two regions cannot be combined
	 */
	public void insert(AudioRegion as, double startTime, double endTime, int byteOffset) throws CodecException{
		// these are formats that can be manipulated, otherwise an exception should be thrown
		if(!this.isCompatible(as)) throw new CodecException("由于编码的原因，该音频无法插入到当前音频");

		// The state is saved before any field changes, so undo restores the region as it was
		// before the insert.
		pushUndo();  // save the state to the undo stack

		AnalyticsTracker.getInstance().sendEvent("编辑","操作-插入", "");

		// get everything aligned first
		int startByte = ((int)(as.getSampleRate() * startTime))*2*as.getChannels();
		int selByteCount = ((int)((endTime-startTime) * as.getSampleRate()))*as.getChannels()*2;
		boolean shouldConvertChannels = getChannels() != as.getChannels();
		boolean shouldConvertBitDepth = bytesPerSample != as.bytesPerSample;
		int oldByteCount = getChannels()*2*getSampleCount();
		int newByteCount = oldByteCount + selByteCount;
		int insertPos = oldByteCount;  // where the selection goes in the new buffer

		// Converted data is always 16-bit stereo, so each mono or 8-bit side doubles its byte
		// count. The offsets measured in this region's bytes are scaled with it.
		if(shouldConvertChannels || shouldConvertBitDepth){
			int convOldByteCount = oldByteCount;
			if(getChannels() == 1){
				convOldByteCount *= 2;
				byteOffset *= 2;
				insertPos *= 2;
			}
			if(bytesPerSample == 1){
				convOldByteCount *= 2;
				byteOffset *= 2;
				insertPos *= 2;
			}
			int convSelByteCount = selByteCount;
			if(as.getChannels() == 1){
				convSelByteCount *= 2;
				selByteCount *= 2;
			}
			if(as.bytesPerSample == 1){
				convSelByteCount *= 2;
				selByteCount *= 2;
			}
			newByteCount = convOldByteCount + convSelByteCount;
		}
		// If the insert position lies beyond the current end, the buffer is sized to reach it.
		// Otherwise it holds both regions in full.
		ByteBuffer buff = ByteBuffer.allocate(byteOffset > insertPos ? byteOffset + selByteCount : newByteCount);  // BB: Becomes new pcmBuffer
		// a negative offset appends the selection
		if(byteOffset >= 0) insertPos = byteOffset;

		pcmBuffer.rewind();
		as.pcmBuffer.rewind();   // enough of the maneuvering, back to the beginning
		as.pcmBuffer.position(startByte);

		while(buff.hasRemaining()){
			// Bytes inside the selection window come from the other region. All other bytes come
			// from this region in order.
			if(buff.position() >= insertPos && buff.position() < insertPos + selByteCount){
				if(!shouldConvertChannels && !shouldConvertBitDepth)
					buff.put(as.pcmBuffer.get());
				else{
					byte[] convBuff = convertSample(as.pcmBuffer, as.bytesPerSample, as.getChannels());
					buff.put(convBuff);
				}
			}else{
				// When this region's data runs out, the output jumps to insertPos. Any gap before
				// a byteOffset beyond the end stays zero-filled.
				if(pcmBuffer.position() == oldByteCount) buff.position(insertPos); // to leave the space for the new sound
				if(!shouldConvertChannels && !shouldConvertBitDepth)
					buff.put(pcmBuffer.get());
				else{
					buff.put(convertSample(pcmBuffer, bytesPerSample, getChannels()));
				}
			}
		}

		// return old pcmBuffer positions to their beginning
		pcmBuffer.rewind();
		as.pcmBuffer.rewind();
		// Set new channel count and bytes per sample depending on which had higher values
		channels = (getChannels() > as.getChannels()) ? getChannels() : as.getChannels();

		// The merged region takes the larger channel count and bit depth, matching the converted
		// layout written above.
		bytesPerSample = bytesPerSample > as.bytesPerSample ? bytesPerSample : as.bytesPerSample;
		pcmBuffer = buff;
		name = "new";
		saved = saved && as.saved;

		rebuildWaveform();
	}

	/**
	 * Mixes the selection between startTime and endTime of another region into this one.
	 * @param as the region to be mixed in
	 * @param startTime start of the selection, in seconds
	 * @param endTime end of the selection, in seconds
	 * @param offsetTime position of the selection relative to this region, in seconds; negative means the selection starts first
	 * @param gain gain used when mixing
	 */
	public void mix(AudioRegion as, double startTime, double endTime, double offsetTime, float gain) throws CodecException{
		if(!this.isCompatible(as)) throw new CodecException("由于编码的原因，该音频无法插入到当前音频");

		AnalyticsTracker.getInstance().sendEvent("编辑","操作-合成", "");

		pushUndo();  // commit pcmBuffer to undo stack

		// find out necessary parameters
		int b1start = ((int)(as.getSampleRate() * startTime))*2*as.getChannels(); // accounting for rate, chan, and bit depth
		int b1end = ((int)(as.getSampleRate() * endTime))*2*as.getChannels();
		int b1size = ((int)((endTime-startTime) * as.getSampleRate()))*as.getChannels()*2;
		int b0size = getSampleCount()*getChannels()*2;
		// A positive offset is in this region's byte scale, a negative one in the other region's
		// scale. Only the scale it belongs to is doubled during conversion below.
		int offset = offsetTime > 0.0 ? ((int)(getSampleRate()*offsetTime))*2*getChannels() : ((int)(as.getSampleRate()*-offsetTime))*2*as.getChannels();

		boolean shouldConvertChannels = getChannels() != as.getChannels();
		boolean shouldConvertBitDepth = bytesPerSample != as.bytesPerSample;
		int newB0size = b0size;  // size of this region after conversion
		if(shouldConvertChannels || shouldConvertBitDepth){
			if(getChannels() == 1){
				newB0size *= 2;
				offset *= offsetTime > 0.0 ? 2 : 1;
			}
			if(bytesPerSample == 1){
				newB0size *= 2;
				offset *= offsetTime > 0.0 ? 2 : 1;
			}
			if(as.getChannels() == 1){
				b1size *= 2;
				offset *= offsetTime < 0.0 ? 2 : 1;
			}
			if(as.bytesPerSample == 1){
				b1size *= 2;
				offset *= offsetTime < 0.0 ? 2 : 1;
			}
		}

		// workout a pessimistic size for our new buffer
		int buffSize = offsetTime < 0.0 ?  // negative means second file starts first
			(b1size - offset > newB0size ? b1size - offset : newB0size) + offset :
			(newB0size - offset > b1size ? newB0size - offset : b1size) + offset;

		// The length is the later of the two ends. For example, with this region at 400 bytes, the
		// other at 500 and offset 50, the length is 550.
		ByteBuffer buff = ByteBuffer.allocate(buffSize);  // BB: Becomes new pcmBuffer

		pcmBuffer.rewind();  // return old pcmBuffer positions to their beginning
		as.pcmBuffer.rewind();   // enough of the maneuvering, back to the beginning
		as.pcmBuffer.position(b1start);

		while(buff.hasRemaining()){
			// Before the offset only the region that starts first is written. Outside the overlap,
			// only the other region's samples are scaled by gain.
			if(buff.position() < offset){  // only one of the two regions is written before the offset
				if(offsetTime < 0.0){
					if(as.pcmBuffer.position() == b1end) buff.position(offset);  // to leave the space for the new sound

					byte[] doubleByte = null;
					if(shouldConvertChannels || shouldConvertBitDepth) doubleByte = convertSample(as.pcmBuffer, as.bytesPerSample, as.getChannels());
					if(doubleByte == null){
						doubleByte = new byte[2];
						as.pcmBuffer.get(doubleByte);
					}

					// since doubleByte is either 2 or 4 bytes, this should account for scaling
					for(int i = 0; i * 2 < doubleByte.length; i++){
						int newSample = (int)(ByteUtils.toShort(doubleByte[i * 2], doubleByte[(i * 2) + 1],
								ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) * gain);
						buff.put(ByteUtils.toBytes((short)newSample, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
					}
				}
				if(offsetTime > 0.0){
					if(pcmBuffer.position() == b0size) buff.position(offset);

					byte[] convBuff = null;
					if(shouldConvertChannels || shouldConvertBitDepth) convBuff =
							convertSample(pcmBuffer, bytesPerSample, getChannels());
					if(convBuff == null) buff.put(pcmBuffer.get());
					else buff.put(convBuff);
				}
			}else if(as.pcmBuffer.position() < b1end && pcmBuffer.position() < b0size){  // both regions still have data
				byte[] mixBuff1 = null;   // read up to 4 bytes from the other region
				// Reads until a 4-byte frame is collected or the selection ends. A 2-byte result
				// means only one sample was left.
				while((mixBuff1 == null || mixBuff1.length != 4) && as.pcmBuffer.position() < b1end){
					byte[] next = null;
					if(shouldConvertChannels || shouldConvertBitDepth) next = convertSample(as.pcmBuffer, as.bytesPerSample, as.getChannels());
					if(next == null){
						next = new byte[2];
						as.pcmBuffer.get(next);
					}
					if(mixBuff1 != null){  // join with the previously read sample
						next = new byte[]{
							mixBuff1[0],
							mixBuff1[1],
							next[0],
							next[1]};
					}
					mixBuff1 = next;
				}

				byte[] mixBuff0 = null;  // read up to 4 bytes from this region
				while((mixBuff0 == null || mixBuff0.length != 4) && pcmBuffer.position() < b0size){
					byte[] next = null;
					if(shouldConvertChannels || shouldConvertBitDepth) next = convertSample(pcmBuffer, bytesPerSample, getChannels());
					if(next == null){
						next = new byte[2];
						pcmBuffer.get(next);
					}
					if(mixBuff0 != null){  // join with the previously read sample
						next = new byte[]{
							mixBuff0[0],
							mixBuff0[1],
							next[0],
							next[1]};
					}
					mixBuff0 = next;
				}

				// The mixed-in region takes the gain here too, as it does outside the overlap.
				if(mixBuff1.length == 4 && mixBuff0.length == 4){
					for(int j = 0; j * 2 < 4; j++){
						buff.put(ByteUtils.toBytes(ByteUtils.mixSamples(mixBuff1[j * 2], mixBuff1[(j * 2) + 1],
										mixBuff0[j * 2], mixBuff0[(j * 2) + 1], gain, 1.0f,
										ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN),
								ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
					}
				}else{
					buff.put(ByteUtils.toBytes(ByteUtils.mixSamples(mixBuff1[0], mixBuff1[1], mixBuff0[0], mixBuff0[1], gain, 1.0f, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN), ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
					// When one side has only one sample left, the first sample is mixed and the
					// leftover second sample of the other side is written alone.
					if(mixBuff1.length == 4){
						byte[] newElement = ByteUtils.toBytes((short)(ByteUtils.toShort(mixBuff1[2], mixBuff1[3], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) * gain), ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
						buff.put(newElement);
					}
					if(mixBuff0.length == 4){
						buff.put(mixBuff0[2]);
						buff.put(mixBuff0[3]);
					}
				}
			}else{  // only one region has data left
				if(as.pcmBuffer.position() < b1end){
					byte[] doubleByte = null;
					if(shouldConvertChannels || shouldConvertBitDepth) doubleByte = convertSample(as.pcmBuffer, as.bytesPerSample, as.getChannels());
					if(doubleByte == null){
						doubleByte = new byte[2];
						as.pcmBuffer.get(doubleByte);
					}
					for(int i = 0; i * 2 < doubleByte.length; i++){
						int newSample = (int)(ByteUtils.toShort(doubleByte[i * 2], doubleByte[(i * 2) + 1],
								ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) * gain);
						buff.put(ByteUtils.toBytes((short)newSample, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
					}
				}
				if(pcmBuffer.position() < b0size){
					byte[] convBuff = null;
					if(shouldConvertChannels || shouldConvertBitDepth) convBuff =
							convertSample(pcmBuffer, bytesPerSample, getChannels());
					if(convBuff == null) buff.put(pcmBuffer.get());
					else buff.put(convBuff);
				}
			}
		}

		// cleanup
		pcmBuffer.rewind();
		as.pcmBuffer.rewind();   // enough of the maneuvering, back to the beginning
		channels = getChannels() > as.getChannels() ? getChannels() : as.getChannels();
		bytesPerSample = bytesPerSample > as.bytesPerSample ? bytesPerSample : as.bytesPerSample;
		pcmBuffer = buff;
		name = "new";
		saved = saved && as.saved;

		// finish recalculations
		rebuildWaveform();
	}

	/**
	 * Keeps only the selection between startTime and endTime.
	 */
	public void cut(double startTime, double endTime){
		AnalyticsTracker.getInstance().sendEvent("编辑","操作-剪切", "");
		pushUndo();

		int lposition = ((int)(sampleRate * startTime))*2*channels; // accounting for rate, chan, and bit depth
		// limit counts samples per channel. For example, 2.0 to 3.5 s at 44100 Hz stereo gives
		// 66150 samples, or 264600 bytes.
		int limit = ((int)((endTime-startTime)*sampleRate));

		pcmBuffer.rewind();
		pcmBuffer.position(lposition);
		ByteBuffer newBuffer = ByteBuffer.allocate(channels*limit*2);
		while(newBuffer.hasRemaining())
			newBuffer.put(pcmBuffer.get());
		pcmBuffer.rewind();
		pcmBuffer = newBuffer;

		name = "new";

		rebuildWaveform();
	}

	public void delete(double startTime, double endTime){
		pushUndo();

		int lposition = ((int)(sampleRate * startTime))*2*channels; // accounting for rate, chan, and bit depth
		int rposition = ((int)(sampleRate * endTime))*channels*2;

		pcmBuffer.rewind();
		ByteBuffer newBuffer = ByteBuffer.allocate((channels*sampleCount*2)-(rposition-lposition));
		while(newBuffer.hasRemaining()){
			// Bytes from lposition up to rposition are skipped, so the result is the old length
			// minus the deleted span.
			if(pcmBuffer.position() == lposition) pcmBuffer.position(rposition);
			newBuffer.put(pcmBuffer.get());  // get already advances the position
		}
		pcmBuffer.rewind();
		pcmBuffer = newBuffer;
		name = "new";

		rebuildWaveform();
	}

	/**
	* Undo the last action.
	*/
	public void undo(){
		AnalyticsTracker.getInstance().sendEvent("编辑","操作-撤销", "");

		if(undoStack == null || undoStack.size() == 0) return;  //no changes have been made
		// The current state goes onto the redo stack before the saved one replaces it.
		pushRedo();  // otherwise must push onto redo stack

		AudioState state = undoStack.remove(undoStack.size()-1);
		pcmBuffer = state.getBuffer();
		name = state.getName();
		channels = state.getChannels();
		bytesPerSample = state.getBytesPerSample();
		sampleRate = state.getSampleRate();
		rebuildWaveform();
	}

	public void redo(){
		AnalyticsTracker.getInstance().sendEvent("编辑","操作-反撤销", "");

		if(redoStack == null || redoStack.size() == 0) return; //nothing to redo
		int byteCount = sampleCount*channels*2;
		// The current state is pushed directly rather than through pushUndo, so the remaining redo
		// states are kept.
		undoStack.add(AudioState.create(sampleRate, getChannels(), bytesPerSample, pcmBuffer, byteCount, name));

		AudioState state = redoStack.remove(redoStack.size()-1);
		pcmBuffer = state.getBuffer();
		name = state.getName();
		channels = state.getChannels();
		bytesPerSample = state.getBytesPerSample();
		sampleRate = state.getSampleRate();
		rebuildWaveform();
	}

	/**
	 *    ***FILE FUNCTIONS***
	 *************************************************************************/
	private void setListener(ProgressListener l){
		listener = l;
	}

	// Decodes the audio track of the file to PCM
	private void decodeFile(File infile) throws FileNotFoundException, IOException, AudioException{
		MediaExtractor extractor = new MediaExtractor();

		// populate some basic attributes
		saved = false;
		file = infile;
		String[] components = file.getPath().split("\\.");
		name = file.getName();
		extension = components[components.length - 1];
		fileSize = (int)file.length();

		extractor.setDataSource(file.getPath());
		int numTracks = extractor.getTrackCount();
		MediaFormat format = null;
		int i;
		for(i = 0; i < numTracks; i++){
			format = extractor.getTrackFormat(i);
			if(format.getString(MediaFormat.KEY_MIME).startsWith("audio/")){
				extractor.selectTrack(i);
				break;
			}
		}
		// Only the first track whose MIME type starts with "audio/" is decoded. A file with no
		// tracks also ends up here.
		if(i == numTracks){
			extractor.release();
			throw new AudioException("No audio track found in " + file);
		}

		channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		// 16-bit is assumed when the format does not report a bit width.
		bytesPerSample = format.containsKey("bit-width") ?
				format.getInteger("bit-width")/8 :
				16/8;
		LogUtil.log("ReadFile channels:"+ channels);

		// The expected per-channel sample count is taken from the duration in microseconds. For
		// example, 3,000,000 µs at 44100 Hz gives 132300 samples.
		int totalNum = (int)(format.getLong(MediaFormat.KEY_DURATION)/1000000f*sampleRate+0.5f);

		MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
		decoder.configure(format, null, null, 0);
		decoder.start();
		byte[] outArray = null;
		int bufferSize = 0;  // keeping track of the maximum size needed (for reusability)

		// keep getting output buffers, filling up pcmBuffer
		ByteBuffer[] inputBuffers = decoder.getInputBuffers();
		ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
		MediaCodec.BufferInfo outBufferInfo = new MediaCodec.BufferInfo();
		pcmBuffer = ByteBuffer.allocate(1024 * 1024);
		boolean firstSample = true;
		boolean sawInputEOS = false;
		boolean sawOutputEOS = false;
		int read = 0;
		while(!sawOutputEOS){
			// Both dequeue calls wait at most 100 µs, so input and output are serviced in turn on
			// one thread.
			int inBufferIndex = decoder.dequeueInputBuffer(100);
			if(!sawInputEOS && inBufferIndex >= 0){
				int sampleSize = extractor.readSampleData(inputBuffers[inBufferIndex], 0);
				if(firstSample && format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC)
					&& sampleSize == 2){
					//first sample of aac may be length 2, we will skip this!
					extractor.advance();  // goes to the next sample
					read += sampleSize;
				}else if(sampleSize < 0){
					decoder.queueInputBuffer(inBufferIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					sawInputEOS = true;
				}else{
					decoder.queueInputBuffer(inBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0);
					extractor.advance();
					read += sampleSize;
					// Returning false stops decoding here without resampling or rebuilding the
					// waveform. The sample count and peaks stay unset.
					if(listener != null && !listener.onProgress((float)read/fileSize)){
						extractor.release();
						decoder.stop();
						decoder.release();
						return;
					}
				}
				firstSample = false;
			}

			int outBufferIndex = decoder.dequeueOutputBuffer(outBufferInfo, 100);
			if(outBufferIndex >= 0){
				if(outBufferInfo.size > 0){  // did we get decoded data?
					if(bufferSize < outBufferInfo.size){
						bufferSize = outBufferInfo.size;
						outArray = new byte[bufferSize];
					}
					outputBuffers[outBufferIndex].get(outArray, 0, outBufferInfo.size);
					outputBuffers[outBufferIndex].clear();

					if(pcmBuffer.remaining() < outBufferInfo.size){
						// try to keep multiplications to a minimum by attempting a single computed newSize
						int newSize = (int)(pcmBuffer.position() * (fileSize / (double)read) * 1.2);

						// The next size extrapolates decoded bytes per input byte across the whole
						// file, plus a 20% margin. For example, 10 MiB after reading 1 MiB of a 4
						// MiB file gives 48 MiB. It is kept at least 5 MiB above what this chunk
						// needs.
						if(newSize - pcmBuffer.position() < outBufferInfo.size + (1024*1024*5)){
							newSize = pcmBuffer.position() + outBufferInfo.size + (1024*1024*5);
						}

						// rewind() clears the position, so the write position is saved and
						// restored after the copy.
						int writePos = pcmBuffer.position();

						// retry the allocation up to 10 times, stop decoding if it keeps failing
						ByteBuffer tmpBuffer = null;
						int errcount = 10;
						while(errcount > 0){
							try{
								tmpBuffer = ByteBuffer.allocate(newSize);
								break;
							}catch(OutOfMemoryError e){
								errcount--;
							}
						}
						// If every allocation failed, the decode loop ends with the data gathered
						// so far, and the remaining steps still release the codec and resample.
						if(errcount == 0) break;

						pcmBuffer.rewind();
						tmpBuffer.put(pcmBuffer);
						pcmBuffer = tmpBuffer;
						pcmBuffer.position(writePos);
					}

					pcmBuffer.put(outArray, 0, outBufferInfo.size);
					decoder.releaseOutputBuffer(outBufferIndex, false);
				}
			}else if(outBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
				outputBuffers = decoder.getOutputBuffers();
			}

			// Decoding also stops once that many frames of 16-bit samples have been produced, even
			// without an end-of-stream flag.
			if((outBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
					|| pcmBuffer.position()/(2*channels) >= totalNum){
				sawOutputEOS = true;
			}
		}

		extractor.release();
		decoder.stop();
		decoder.release();

		// The field is passed in, so the current decoded rate is compared with the 44100 Hz
		// target.
		resampleTo(sampleRate);
	}

	/**
	 *    ***RECORD FUNCTIONS*** 
	 *************************************************************************/
	public void reset(){
		// A running loop exits at its next check. Since no pause is requested, the recording is
		// not finished.
		stopped.set(true);
	}

	public boolean isStopped(){
		return stopped.get();
	}

	public void stop(){
		pauseRequested.set(true);
		// While the recording loop runs, stopped is false, and the loop finishes the recording
		// itself after seeing the pause request.
		if(stopped.get()) finishRecording();
	}

	public void cancel(){
		cancelRequested.set(true);
	}

	public boolean isSaved(){
		return saved;
	}

	/**
	 * Does a recording session (every time you hit record after a stop)
	 */
	public void startRecording(){
		// Only the first session initialises the buffer. Later sessions append to what was already
		// recorded.
		if(!recording){
			if(listener == null) return;

			// initialize everything that needs initialization
			saved = true;
			file = null;
			extension = "raw";
			name = "new";
			fileSize = 0;
			sampleRate = 44100;
			bytesPerSample = 2;
			channels = 1;
			minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The record buffer is at least 2 * sampleRate bytes, one second of mono 16-bit audio
			// (88200 bytes).
			if(minBufferSize < 2 * sampleRate) minBufferSize = 2 * sampleRate; // Round up
			// Room for 20 seconds of mono 16-bit audio at first: 44100 * 20 * 2 = 1764000 bytes.
			pcmBuffer = ByteBuffer.allocate(sampleRate * 20 * 2);
			pcmBuffer.order(ByteOrder.LITTLE_ENDIAN);
			sampleBuffer = pcmBuffer.asShortBuffer();
			recording = true;
		}
		pauseRequested.set(false);
		stopped.set(false);
		short[] samples = new short[1024];

		final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
			sampleRate, AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
		recorder.startRecording();
		// This loop blocks the calling thread until pause, cancel or reset is requested.
		while(true){
			// Grows by 10 seconds once fewer than one read of 1024 samples fits.
			if(sampleBuffer.remaining() < 1024){
				// Resize the buffer by another 10 seconds
				ByteBuffer reBuffer;
				int newSize = pcmBuffer.capacity() + sampleRate * 10 * 2;
				try{
					reBuffer = ByteBuffer.allocate(newSize);
				}catch(java.lang.OutOfMemoryError e){
					// If memory runs out, recording ends here and what was captured is kept.
					break;
				}
				int writePos = sampleBuffer.position();
				pcmBuffer.rewind();
				reBuffer.put(pcmBuffer);
				pcmBuffer = reBuffer;
				pcmBuffer.order(ByteOrder.LITTLE_ENDIAN);
				pcmBuffer.rewind();
				sampleBuffer = pcmBuffer.asShortBuffer();  
				sampleBuffer.position(writePos);
			}

			recorder.read(samples, 0, samples.length);  // Fill buffer
			sampleBuffer.put(samples);

			// The flags are checked after the write, so the last read is kept.
			if(pauseRequested.get() || cancelRequested.get()) break;
			// Reports seconds recorded. Since the recording is mono, the position in samples
			// divided by the rate gives seconds.
			listener.onProgress((float)sampleBuffer.position()/sampleRate);
			if(stopped.get()) break;
		}
		recorder.stop();
		recorder.release();
		// A cancel, or a reset without a pause, ends the session without finishing, so onLoaded is
		// not called.
		if(cancelRequested.get() || (stopped.get() && !pauseRequested.get())) return;
		finishRecording();
	}

	private void finishRecording(){  // no bar data needed for recording
		// Counts 16-bit samples written, which is also the per-channel count because recording is
		// mono.
		sampleCount = sampleBuffer.position();
		sampleBuffer.rewind();
		pcmBuffer.rewind();
		waveStep = sampleRate*16/1000;
		waveformCount = (sampleCount / getSamplesPerFrame());
		if(sampleCount % getSamplesPerFrame() != 0) waveformCount++;
		peaks = new int[waveformCount];
		// Recordings carry no bar data; only peaks are computed.
		barSpacings = null;
		barTimes = null;

		int frameMax, frameSample;
		for(int i = 0; i < peaks.length; i++){
			frameMax = -1;

			for(int j = 0; j < getSamplesPerFrame(); j++){
				if(sampleBuffer.remaining() > 0)
					frameSample = Math.abs(sampleBuffer.get());
				else frameSample = 0;

				if(frameMax < frameSample) frameMax = frameSample;
			}
			frameMax = (int)Math.sqrt(frameMax);
			peaks[i] = frameMax;
		}
		sampleBuffer.rewind();

		// Only an AudioLoadListener is told that loading finished.
		if(listener instanceof AudioLoadListener) ((AudioLoadListener)listener).onLoaded(this);
	}

	// make sure we have the frequency we want
	private void resampleTo(int sampleRate) throws IOException{
		// All decoded audio ends up at 44100 Hz. A matching rate only needs the waveform rebuilt.
		int finalSampleRate = 44100;
		if(sampleRate == finalSampleRate){
			rebuildWaveform();
			return;
		}else{
			// Only the bytes written so far are resampled, not the unused capacity of the buffer.
			int pcmByteCount = pcmBuffer.position();  // the actual bytes that have been written into
			ByteBuffer outBuffer = ByteBuffer.allocate(1024*1024);
			pcmBuffer.rewind();
			ByteBufferInputStream bfis = new ByteBufferInputStream(pcmBuffer, pcmByteCount);
			ByteBufferOutputStream bfos = new ByteBufferOutputStream(outBuffer);
			new Resampler(bfis, bfos, sampleRate, finalSampleRate, 2, 2, channels,
				Integer.MAX_VALUE, 0.0, 0, true);
			// our final outBuffer should now be 44100 sampleRate
			this.sampleRate = finalSampleRate;

			pcmBuffer = bfos.getBuffer();
			rebuildWaveform();
		}
	}

	/**
	 * rebuild the sample count and waveform from the current PCM buffer
	 */
	private void rebuildWaveform(){
		// The sample count comes from the buffer position, so every caller must leave pcmBuffer
		// positioned just past the last valid byte. A full buffer from an edit, or the decoded
		// length from decodeFile, both satisfy this. The count is per channel, assuming 16-bit
		// data, e.g. 441000 bytes of stereo is 110250 samples.
		sampleCount = pcmBuffer.position()/(channels*2);
		waveStep = sampleRate*16/1000;

		pcmBuffer.rewind();
		pcmBuffer.order(ByteOrder.LITTLE_ENDIAN);
		sampleBuffer = pcmBuffer.asShortBuffer();
		// One waveform entry per 1024-sample frame, rounded up. For example, 100000 samples gives
		// 97 full frames plus one partial frame, so 98 entries.
		waveformCount = (sampleCount / getSamplesPerFrame());
		if(sampleCount % getSamplesPerFrame() != 0) waveformCount++;
		peaks = new int[waveformCount];
		barSpacings = new int[waveformCount];
		barTimes = new int[waveformCount];

		// find and set the max amplitudes
		int frameMax, k, channelSum, barSpacing, sampleSum;
		// At 44100 Hz, waveStep is 705, so (705*1000/8) = 88125, times 1024/44100, gives a spacing
		// of 2046.
		barSpacing = (int)((waveStep*1000 / 8)*((float) getSamplesPerFrame() / sampleRate));
		for(int i = 0; i < peaks.length; i++){
			frameMax = -1;
			// Reads past the end of the data count as zero, so the last partial frame is padded
			// with silence rather than overrunning the buffer.
			for(int j = 0; j < getSamplesPerFrame(); j++){
				sampleSum = 0;
				for(k = 0; k < channels; k++){
					if(sampleBuffer.remaining() > 0)
						sampleSum += Math.abs(sampleBuffer.get());
				}
				// Each sample's amplitude is averaged across channels before the frame maximum is
				// taken.
				channelSum = sampleSum/channels;
				if(frameMax < channelSum) frameMax = channelSum;
			}

			// The square root compresses the range for drawing. A full-scale 16-bit peak of 32767
			// becomes 181.
			frameMax = (int)Math.sqrt(frameMax);  // store the square root of the frame peak
			peaks[i] = frameMax;

			// while here calculate barSpacings and barTimes
			barSpacings[i] = barSpacing;
			// Bar i sits at i times the unrounded spacing, e.g. bar 2 at 4092, so truncation does
			// not accumulate.
			barTimes[i] = ((int)((waveStep*1000 / 8)*i*((float) getSamplesPerFrame() / sampleRate)));
		}
		sampleBuffer.rewind();
	}

	private boolean isCompatible(AudioRegion as){
		return (!(channels != as.channels) || (channels <= 2 && as.channels <= 2)) &&
				(bytesPerSample == as.bytesPerSample || (bytesPerSample <= 2 && as.bytesPerSample <= 2));
	}

	private void pushUndo(){
		// A new edit starts a new history branch, so redo is no longer valid.
		redoStack.clear();  // can't redo an action once another is done
		// Removing index 1 keeps the oldest state at index 0 and drops the second oldest, limiting
		// the stack to 20 entries.
		if(undoStack.size() > 19) undoStack.remove(1);  // keep at most 20 states
		int byteCount = sampleCount*channels*2;

		undoStack.add(AudioState.create(sampleRate, getChannels(), bytesPerSample, pcmBuffer, byteCount, name));
	}

	private void pushRedo(){
		int byteCount = sampleCount*channels*2;
		redoStack.add(AudioState.create(sampleRate, getChannels(), bytesPerSample, pcmBuffer, byteCount, name));
	}

	/**
	 *    ***ENCODER FUNCTIONS*** 
	 *************************************************************************/
	// start and end are frame indexes
	public void exportRange(File export, AudioFormats.AudioFormat format, AudioFormats.Bitrate bitrate, int start, int end)
			throws IOException{

		// Frame indexes are converted to seconds. For example, frame 43 at 44100 Hz is
		// 43*1024/44100, about 0.998 s.
		float startTime = (float)start * getSamplesPerFrame() / sampleRate;
		float endTime = (float)end * getSamplesPerFrame() / sampleRate;
		// Unsupported formats write nothing.
		switch(format){
			case MP3:
				exportMp3(export, startTime, endTime, false, bitrate);break;
			case M4A:
				exportM4a(export, startTime, endTime, false);break;
			case WAV:
				exportWav(export, startTime, endTime, false);break;
			default:
				break;
		}
	}

	/**
	 * Exports the selection to an MP3 file.
	 * @throws IOException an exception thrown if there is a problem creating or subsequently writing the output file
	 */
	private void exportMp3(File export, float startTime, float endTime, boolean fade,
	                       AudioFormats.Bitrate bitrate) throws IOException{
		// set the start and end points in bytes
		int lstart = (int)(sampleRate * startTime)*2; // accounting for rate, chan, and bit depth
		lstart *= channels;
		int rend = (int)((endTime-startTime) * sampleRate)*channels*2;

		FileOutputStream fos = null;
		FileChannel fc = null;
		ByteBuffer buff = null;
		int leftFileSize = rend;
		byte[] inputBuffer, outBuffer;

		pcmBuffer.position(lstart); 
		LogUtil.log("start leftFileSize :"+leftFileSize +",pcmBuffer.limit():"+pcmBuffer.limit()+",startOffset:"+lstart);
		try{
			fos = new FileOutputStream(export);

			fc = fos.getChannel();

			LameUtil.init(sampleRate, channels, sampleRate, bitrate.getValue(), 7);
			LogUtil.log("sampleRate:"+sampleRate+",channels:"+channels);
			outBuffer = new byte[8480];
			int inputBufferSize = computeBufferSize();
			buff = ByteBuffer.allocate(inputBufferSize);
			inputBuffer = new byte[inputBufferSize];

			// length of the fade in and fade out, in bytes
			int fadeStep = sampleRate*2*2* channels;
			// Each fade is two seconds of 16-bit audio. Selections shorter than twice that use a
			// quarter of their length instead.
			if(rend < fadeStep*2) fadeStep = rend/4;
			long fadeOut = rend - fadeStep;  // where the fade out begins
			int[] fadePos = new int[]{0,0};

			long inPos, writePos = 0;
			while(leftFileSize > 0){
				inPos = writePos;
				// this ensures that a chunk is never larger than the buffer
				if(pcmBuffer.remaining() >= inputBuffer.length){
					if(leftFileSize < inputBuffer.length){
						// writing the final buffer
						if(pcmBuffer.remaining() <= leftFileSize) leftFileSize = pcmBuffer.remaining();
						inputBuffer = new byte[leftFileSize];   // create smaller array for conversion to shorts
						pcmBuffer.get(inputBuffer);
						leftFileSize = 0;
					}else{
						pcmBuffer.get(inputBuffer);
					}
				}else if(pcmBuffer.remaining() != 0){
					inputBuffer = new byte[pcmBuffer.remaining() > leftFileSize ?
							leftFileSize : pcmBuffer.remaining()];
					pcmBuffer.get(inputBuffer);
				}else{
					break;
				}
				leftFileSize -= inputBuffer.length;
				writePos += inputBuffer.length;

				if(fade) inputBuffer = applyFade(inPos, writePos, fadeOut, fadePos, fadeStep, inputBuffer);

				// convert the bytes to shorts and encode them
				int outBytes = 0;
				int numSamples = inputBuffer.length/2;
				if(channels == 1){
					short[] lBuff = new short[numSamples];
					for(int n = 0; n < numSamples; n++){
						short newVal = ByteUtils.toShort(inputBuffer[n * 2], inputBuffer[(n * 2) + 1],
								ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
						if(n/2 <= numSamples/2-1){
							lBuff[n] = newVal;
						}else{
							break;
						}
					}
					// Mono audio is passed as both the left and right input.
					outBytes = LameUtil.encode(lBuff, lBuff, numSamples, outBuffer);
				}else{
					short[] lBuff = new short[numSamples/2];
					short[] rBuff = new short[numSamples/2];
					for(int n = 0; n < numSamples; n++){
						short newVal = ByteUtils.toShort(inputBuffer[n * 2], inputBuffer[(n * 2) + 1],
								ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
						if(n/2 <= numSamples/2-1){
							// Interleaved samples are split, even indexes to the left channel and
							// odd indexes to the right.
							if(n % 2 == 0){
								lBuff[n/2] = newVal;
							}else{
								rBuff[n/2] = newVal;
							}
						}else{
							break;
						}
					}
					outBytes = LameUtil.encode(lBuff, rBuff, numSamples/2, outBuffer);
				}

				// this is where we write the chunk to disk
				if(outBytes > 0){
					ByteBuffer outChunk = ByteBuffer.allocate(outBytes);
					outChunk.put(outBuffer, 0, outBytes);
					outChunk.flip();
					fc.write(outChunk);
				}
			}
			// get the last flush
			int outputSize = LameUtil.flush(outBuffer);
			// Writes whatever the encoder still holds after the last chunk.
			if(outputSize > 0){
				ByteBuffer outChunk = ByteBuffer.allocate(outputSize);
				outChunk.put(outBuffer, 0, outputSize);
				outChunk.flip();
				fc.write(outChunk);
			}
		}finally{
			IOException lastIOException = null;
			if(fos != null){
				try{
					fos.flush();
				}catch(IOException ioe){
					lastIOException = ioe;
				}

				try{
					fos.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(fc != null){
				try{
					fc.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(buff != null) buff.clear();

			// Every close is attempted, and only the last failure is rethrown.
			if(lastIOException != null) throw lastIOException;
		}
	}

	public void exportM4a(File export, float startTime, float endTime, boolean fade) throws IOException{

		// Constants for initialization
		int lstart = (int)(sampleRate * startTime)*2; // accounting for rate, chan, and bit depth
		lstart *= channels;
		int rend = (int)((endTime-startTime) * sampleRate)*channels*2;

		pcmBuffer.position(lstart);

		FileChannel fc = null;
		// 64 kbit/s per channel, and the same value is passed to the header builder.
		int bitRate = 64000 * channels;

		MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		encoder.start();

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		ByteBuffer[] inputBuffers = encoder.getInputBuffers();
		ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

		boolean encFinished = false;
		FileOutputStream tempStream = null;
		FileChannel tempChannel = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		FileChannel readfc = null;
		ByteBuffer buff = null;
		try{
			fos = new FileOutputStream(export);
			fc = fos.getChannel();

			// the encoded data goes to a temporary file first
			String tempName = export.getName() + ".temp";
			// The AAC frames go to a temporary file first, because the header needs all frame
			// sizes before any data is written.
			String tempDir = FileUtils.getTempDir(MyApp.getAppContext());
			String fullPath = tempDir + File.separator + tempName;
			tempStream = new FileOutputStream(fullPath);
			tempChannel = tempStream.getChannel();
			List<Integer> frameSizes = new ArrayList<>();

			int dataLeft = rend;
			// Each input chunk is 1024 samples per channel of 16-bit audio, e.g. 4096 bytes for
			// stereo.
			int inSize = channels * 1024*2;
			buff = ByteBuffer.allocate(inSize);
			byte[] input = new byte[inSize];

			boolean eosQueued = false;
			// A chunk read but not yet fed stays pending until an input buffer takes it.
			boolean chunkPending = false;
			int inputIndex;

			// length of the fade in and fade out, in bytes
			int fadeStep = sampleRate*2*2*channels;
			if(rend < fadeStep*2) fadeStep = rend/4;
			long fadeOut = rend-fadeStep;  // where the fade out begins
			int[] fadePos = new int[]{0,0};
			long inPos, writePos = 0;

			while(!encFinished){
				// fill input stream
				if(!eosQueued && !chunkPending){
					if(dataLeft <= 0){
						// stop sending inputs, we reached the end
						inputIndex = encoder.dequeueInputBuffer(10000);
						// End of stream is queued only once a codec input buffer is free. Until
						// then the loop keeps trying.
						if(inputIndex >= 0){
							encoder.queueInputBuffer(inputIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							eosQueued = true;
						}
					}else{
						inPos = writePos;
						// this ensures that a chunk is never larger than the buffer
						if(pcmBuffer.remaining() >= input.length){
							if(dataLeft < input.length){
								// writing the final buffer
								if(pcmBuffer.remaining() <= dataLeft) dataLeft = pcmBuffer.remaining();
								input = new byte[dataLeft];   // create smaller array for conversion to shorts
								pcmBuffer.get(input);
								dataLeft = 0;
							}else{
								pcmBuffer.get(input);
							}
						}else if(pcmBuffer.remaining() != 0){
							input = new byte[pcmBuffer.remaining() > dataLeft ? dataLeft : pcmBuffer.remaining()];
							pcmBuffer.get(input);
						}else{
							break;
						}
						dataLeft -= input.length;
						writePos += input.length;

						if(fade) input = applyFade(inPos, writePos, fadeOut, fadePos, fadeStep, input);
						chunkPending = true;
					}
				}

				// Only a pending chunk is fed, so nothing is fed once end of stream is queued.
				inputIndex = !chunkPending ? -1 : encoder.dequeueInputBuffer(10000);
				if(inputIndex >= 0){
					chunkPending = false;
					ByteBuffer inputBuffer = inputBuffers[inputIndex];
					inputBuffer.clear();
					if(input.length > inputBuffer.remaining()){
						continue;
					}
					inputBuffer.put(input);
					encoder.queueInputBuffer(inputIndex, 0, input.length, 0, 0);
				}

				// Write output to the temporary file
				int outputIndex = encoder.dequeueOutputBuffer(info, 100);
				// Each kept frame's size is recorded, in the same order as it is written to the
				// temporary file.
				if(outputIndex >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0){
					// The codec config is no frame: the header carries its own.
					encoder.releaseOutputBuffer(outputIndex, false);
				}else if(outputIndex >= 0 && info.size > 0 && info.presentationTimeUs >= 0){
					frameSizes.add(info.size);
					ByteBuffer outputBuffer = outputBuffers[outputIndex];
					byte[] outData = new byte[info.size];
					outputBuffer.get(outData, 0, info.size);
					outputBuffer.clear();
					encoder.releaseOutputBuffer(outputIndex, false);
					ByteBuffer outChunk = ByteBuffer.allocate(info.size);
					outChunk.put(outData);
					outChunk.flip();
					tempChannel.write(outChunk);

				}else if(outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
					outputBuffers = encoder.getOutputBuffers();
				}

				if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
					encFinished = true;
				}
			}
			encoder.stop();
			encoder.release();
			encoder = null;

			// build a new header
			fos.close();
			fos = new FileOutputStream(export);
			fis = new FileInputStream(fullPath);
			readfc = fis.getChannel();
			fc = fos.getChannel();

			int[] sizeArray = new int[frameSizes.size()];
			for(int j = 0; j < sizeArray.length; j++){
				sizeArray[j] = frameSizes.get(j);
			}
			// The header is built from the collected frame sizes and written ahead of the copied
			// frames.
			byte[] header = AacHeader.build(sampleRate, channels, sizeArray, bitRate);
			ByteBuffer headerBuff = ByteBuffer.allocate(header.length);
			headerBuff.put(header);
			headerBuff.flip();
			fc.write(headerBuff);

			// write all the data from fullPath to file
			while(true){
				// The input chunk buffer is reused to copy the temporary file into the export.
				buff.clear();
				if(readfc.read(buff) == -1) break;
				else{
					buff.flip();
					fc.write(buff);
				}
			}
			new File(fullPath).delete();

		}finally{
			if(encoder != null){
				encoder.release();
			}
			IOException lastIOException = null;

			if(tempStream != null){
				try{
					tempStream.flush();
				}catch(IOException ioe){
					lastIOException = ioe;
				}

				try{
					tempStream.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(tempChannel != null){
				try{
					tempChannel.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(buff != null) buff.clear();

			if(fis != null){
				try{
					fis.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(readfc != null){
				try{
					readfc.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(fos != null){
				try{
					fos.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(fc != null){
				try{
					fc.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(lastIOException != null){
				throw lastIOException;
			}
		}

	}

	private void exportWav(File export, float startTime, float endTime, boolean fade) throws IOException{
		int lstart = (int)(sampleRate * startTime)*2;
		lstart *= channels;
		int numSamples = (int)((endTime-startTime) * sampleRate);
		int leftFileSize = channels*numSamples*2;

		pcmBuffer.position(lstart);

		FileOutputStream fos = null;
		FileChannel fc = null;
		ByteBuffer buff = null;
		try{
			fos = new FileOutputStream(export);
			fc = fos.getChannel();
			int buffSize = sampleRate*channels*2;  // one second of audio
			buff = ByteBuffer.allocate(buffSize);
			byte[] inputBuffer = new byte[buffSize];
			// The header goes first, sized from the per-channel sample count. It is written
			// through the one-second buffer, so it must fit in that buffer.
			buff.put(WavHeader.build(sampleRate, channels, numSamples));
			buff.flip();
			fc.write(buff);

			// length of the fade in and fade out, in bytes
			int fadeStep = sampleRate*2*2*channels;
			if(leftFileSize < fadeStep*2) fadeStep = leftFileSize/4;
			long fadeOut = leftFileSize - fadeStep;  // where the fade out begins
			int[] fadePos = new int[]{0,0};

			long inPos, writePos = 0;
			while(leftFileSize > 0){
				inPos = writePos;
				if(pcmBuffer.remaining() >= inputBuffer.length){
					if(leftFileSize < inputBuffer.length){
						if(pcmBuffer.remaining() <= leftFileSize) leftFileSize = pcmBuffer.remaining();
						inputBuffer = new byte[leftFileSize];
						pcmBuffer.get(inputBuffer);
						leftFileSize = 0;
					}else{
						pcmBuffer.get(inputBuffer);
					}
				}else if(pcmBuffer.remaining() != 0){
					inputBuffer = new byte[pcmBuffer.remaining() > leftFileSize ?
							leftFileSize : pcmBuffer.remaining()];
					pcmBuffer.get(inputBuffer);
				}else{
					break;
				}
				leftFileSize -= inputBuffer.length;
				writePos += inputBuffer.length;

				if(fade) inputBuffer = applyFade(inPos, writePos, fadeOut, fadePos, fadeStep, inputBuffer);

				buff.clear();
				buff.put(inputBuffer);
				buff.flip();
				fc.write(buff);
			}
		}finally{
			IOException lastIOException = null;
			if(fos != null){
				try{
					fos.flush();
				}catch(IOException ioe){
					lastIOException = ioe;
				}

				try{
					fos.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(fc != null){
				try{
					fc.close();
				}catch(IOException ioe){
					lastIOException = ioe;
				}
			}

			if(buff != null) buff.clear();

			if(lastIOException != null) throw lastIOException;
		}
	}

	/**
	 * fadePos[0] counts faded-in samples and fadePos[1] faded-out samples. The array carries these
	 * counts from one chunk to the next.
	 */
	private byte[] applyFade(long inPos, long writePos, long fadeOut, int[] fadePos, int fadeStep, byte[] inputBuffer){
		if(inPos < fadeStep){
			// Then it's a FadeIn
			byte[] fadeInBuff = inputBuffer;
			if(inputBuffer.length > fadeStep){
				fadeInBuff = new byte[fadeStep];
				System.arraycopy(inputBuffer, inputBuffer.length-fadeStep,
						fadeInBuff, 0, fadeStep);
			}
			Short[] fadeInArray = ByteUtils.toShorts(fadeInBuff, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			short[] fInArray = new short[fadeInArray.length];
			for(int j = 0; j < fadeInArray.length; j++){
				// The fade-in gain starts at 0.1 and reaches 1.0 after fadeStep/2 samples. For
				// example, with fadeStep 352800 it is 0.55 at sample 88200.
				fInArray[j] = (short)((0.1f + fadePos[0]*0.9f/(fadeStep/2)) * fadeInArray[j]);
				fadePos[0]++;
			}
			byte[] dfadeInArray = ByteUtils.toBytes(fInArray, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

			// in case they are not equal
			if(dfadeInArray.length == inputBuffer.length) inputBuffer = dfadeInArray;
			else System.arraycopy(dfadeInArray, 0, inputBuffer, 0, dfadeInArray.length);
		}else if(inPos >= fadeOut){
			// then it's a fadeOut
			byte[] fade = null;
			if(inputBuffer.length > fadeStep){
				fade = new byte[fadeStep];
				System.arraycopy(inputBuffer, inputBuffer.length-fadeStep,
						fade, 0, fadeStep);
			}
			else fade = inputBuffer;
			Short[] fadeOutArray = ByteUtils.toShorts(fade, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			short[] fOutArray = new short[fadeOutArray.length];
			for(int j = 0; j < fadeOutArray.length; j++){
				float fadeS = 1.0f-((float)fadePos[1]/(fadeStep/2));
				// The fade-out gain falls from 1.0 but never below 0.1.
				if(fadeS < 0.1) fadeS = 0.1f;
				fOutArray[j] = (short)(fadeS*fadeOutArray[j]);
				fadePos[1]++;
			}
			byte[] dfadeOutArray = ByteUtils.toBytes(fOutArray, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

			// in case they are not equal
			if(dfadeOutArray.length == inputBuffer.length) inputBuffer = dfadeOutArray;
			else System.arraycopy(dfadeOutArray, 0, inputBuffer, inputBuffer.length-dfadeOutArray.length, dfadeOutArray.length);
		}else if(inPos < fadeOut && writePos > fadeOut){
			// the chunk reaches into the fade out
			int diff = (int)(writePos - fadeOut);
			// Only the diff bytes past the fade-out point, at the end of the chunk, are faded.
			byte[] fade = null;
			if(inputBuffer.length > diff){
				fade = new byte[diff];
				System.arraycopy(inputBuffer, inputBuffer.length-diff,
						fade, 0, diff);
			}
			else fade = inputBuffer;
			Short[] fadeOutArray = ByteUtils.toShorts(fade, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			short[] fOutArray = new short[fadeOutArray.length];
			for(int j = 0; j < fadeOutArray.length; j++){
				float fadeS = 1.0f-((float)fadePos[1]/(fadeStep/2));
				if(fadeS < 0.1) fadeS = 0.1f;
				fOutArray[j] = (short)(fadeS*fadeOutArray[j]);
				fadePos[1]++;
			}
			byte[] dfadeOutArray = ByteUtils.toBytes(fOutArray, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

			// in case they are not equal
			if(dfadeOutArray.length == inputBuffer.length) inputBuffer = dfadeOutArray;
			else System.arraycopy(dfadeOutArray, 0, inputBuffer, inputBuffer.length-dfadeOutArray.length, dfadeOutArray.length);
		}
		return inputBuffer;
	}

	private int computeBufferSize(){
		// The returned size is in bytes of 16-bit mono audio.
		int buffSize = AudioRecord.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormats.PcmType.PCM_16BIT.getEncoding());
		// at least 0.1 s of audio
		if(buffSize <= sampleRate*AudioFormats.PcmType.PCM_16BIT.getBytesPerSample()/10){
			// At least 0.1 s, e.g. 8820 bytes at 44100 Hz.
			buffSize = sampleRate*AudioFormats.PcmType.PCM_16BIT.getBytesPerSample()/10;
		}
		// round up to a whole number of 160-sample blocks
		int usableBuffSize = buffSize/AudioFormats.PcmType.PCM_16BIT.getBytesPerSample();
		// Rounded up to whole 160-sample blocks. For example, 4410 samples become 4480, or 8960
		// bytes.
		if(usableBuffSize%160 != 0){
			usableBuffSize = (usableBuffSize+((160-(usableBuffSize%160))))*AudioFormats.PcmType.PCM_16BIT.getBytesPerSample();
		}else{
			usableBuffSize = buffSize;
		}

		return usableBuffSize;
	}
}
