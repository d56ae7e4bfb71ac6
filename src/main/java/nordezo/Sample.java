package nordezo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * This class loads and stores a sound data sample.
 */
public class Sample
    implements Runnable {
  
  /**
   * Indexed by bytes per sample, giving the number of distinct values: 256 for 8-bit and 65536 for
   * 16-bit words. Only 1 and 2 byte words have an entry.
   */
  private static final int[] mRanges = { 0, 0x100, 0x10000 };
  private static final double DEFAULT_SAMPLE_RATE = 44100.0;
  
  private AudioFormat mAudioFormat;  // Contains size of sample, sample rate and num channels
  private int mBytesPerFrame;        // Includes 1 "sample"/word from each channel
  private int mBytesPerSample;       // Includes just 1 "sample"/word
  private int mNumChannels;
  private byte mSampleData[];         // Sample data - all channels
  private int mNumFrames;             // Number of sample frames: for 2 channels, there are 2 samples per frame
  private boolean mBigEndian = false; // Endianness of sample format (multi-byte words only)
  private int mSelectedChannel = -1;   // -1 = monophonic, 0, 1 indexes channel
  private boolean mInverted = false;  // Inversion of polarity (+ve values become -ve when reading a sample value)
  private double mRateMultiplier = 1.0;

  private SampleModificationHistory mModHistory;
  
  public Sample(AudioInputStream stream, boolean inverted, int selectedChannel)
      throws IOException {
    // A mono wave file has one word/channel per frame.
    // A stereo wave file has two words/channels per frame.
    mInverted = inverted;
    mAudioFormat = stream.getFormat();                // Stores bytes/sample, samples/second, num channels etc
    mBytesPerFrame = mAudioFormat.getFrameSize();  // Frame size, e.g. samples * channels, in bytes
    mBigEndian = mAudioFormat.isBigEndian();
    mNumChannels = mAudioFormat.getChannels();
    // For example, 16-bit stereo has a frame size of 4 over 2 channels, giving 2 bytes per sample.
    mBytesPerSample = mBytesPerFrame / mNumChannels; // Bytes/sample = words /sample
    if (selectedChannel >= mNumChannels)
      throw new IOException("Invalid channel " + selectedChannel + " requested out of " + mNumChannels);
    mSelectedChannel = selectedChannel;
    // For example, a 22050 Hz file gives 0.5.
    mRateMultiplier = mAudioFormat.getSampleRate() / DEFAULT_SAMPLE_RATE;

    // Read sample
    mSampleData = new byte[stream.available()];
    int total = 0;
    int numRead = 0;
    // Reading stops when the buffer sized by available() is full or the stream ends, so a short
    // read leaves trailing zero bytes in the buffer.
    try {
      while (total < mSampleData.length && (numRead = stream.read(mSampleData, total, mSampleData.length-total)) != -1)
        total += numRead;
    }
    finally {
      stream.close();
    }
    // Integer division drops a partial trailing frame, so 10 bytes at 4 bytes per frame gives 2
    // frames.
    mNumFrames = mSampleData.length / mBytesPerFrame;
    
    // Create the modification history
    mModHistory = new SampleModificationHistory(this);
  }

  /**
   * Return the value of one sample. This will ignore the other channels.
   *
   * @param frameIndex
   * 
   * @return integer value of a sample
   */
  public int getSampleValue(int frameIndex) {
    int sampleIndex = frameIndex * mBytesPerFrame;  // Index to our sample's starting byte
    // Channel 0 and -1 both read the first word of the frame.
    if (mSelectedChannel > 0)
      sampleIndex += mBytesPerSample * mSelectedChannel;  // Now pointing to the second "sample"
    int value = 0;
    // Analogue data is stored with negative values at the start.
    if (mBigEndian) {  // Negative values stored as large values
      for (int i = 0; i < mBytesPerSample; i++)
        // Caution: the byte is negative and sign extension must be avoided. Mask it when converting to integer.
        value = (value << 8) + (mSampleData[sampleIndex++] & 0xFF);
    }
    else {  // Negative values stored as small values
      for (int i = 0; i < mBytesPerSample; i++)
        // Cater for different endianness
        value += (mSampleData[sampleIndex++] & 0xFF) << (8 * i);  // Caution...
    }
    // Negative values start at highest value. Reverse so that negative numbers are negative.
    int result = value;
    // 8-bit words are unsigned, so subtracting 128 maps 0x80 to 0 and 0x00 to -128. 16-bit words
    // are two's complement, and the short cast maps 0xFFFF to -1.
    if (mBytesPerSample == 1)
      result -= mRanges[mBytesPerSample] / 2;  // value = 1 byte
    else if (result > 32767)
      result = (short) result;  // Cast to a short to convert large integers to negative integers - e.g. 0xffff is represented by integer 65535!!!
    // Inversion is applied after the conversion, so a stored -5 reads as 5.
    if (mInverted) result = -result;
    return result;
  }

  /**
   * Store one sample value. This will ignore the other channels.
   *
   * @param frameIndex
   * @param value
   */
  public void setSampleValue(int frameIndex, int value) {
    int sampleIndex = frameIndex * mBytesPerFrame;  // Index to our sample's starting byte
    if (mSelectedChannel > 0)
      sampleIndex += mBytesPerSample * mSelectedChannel;  // Now pointing to the second "sample"
    // Analogue data is stored with negative values at the start.
    int result = value;
    // This reverses getSampleValue in the opposite order: first the inversion, then the 128 offset
    // for 8-bit words.
    if (mInverted) result = -result;
    if (mBytesPerSample == 1)
      result += mRanges[mBytesPerSample] / 2;  // value = 1 byte
    if (mBigEndian) {
      for (int i = 0; i < mBytesPerSample; i++) {
        int shift = 8 * (mBytesPerSample - 1 - i);
        // The shift binds before the &, so this picks byte i from the top. For example, -2 in a
        // 16-bit word is written as 0xFF then 0xFE.
        mSampleData[sampleIndex++] = (byte) ((result & 255 << shift) >> shift);
      }
    }
    else {
      for (int i = 0; i < mBytesPerSample; i++) {
        int shift = 8 * i;
        // Must keep the order in which the system stores the sample
        mSampleData[sampleIndex++] = (byte) ((result & 255 << shift) >> shift);
      }
    }
  }

  public int numSamples() {
    return mNumFrames;
  }

  public int getBytesPerSample() {
    return mBytesPerSample;
  }

  public int getRange() {
    return mRanges[mBytesPerSample];
  }

  public AudioFormat getAudioFormat() {
    return mAudioFormat;
  }

  public double getRateMultiplier() {
    return mRateMultiplier;
  }

  public double getSamplesPerSecond() {
    // This gives back the format's own sample rate, rebuilt from the multiplier.
    return mRateMultiplier * DEFAULT_SAMPLE_RATE;
  }

  /**
   * Writes the sample data in WAVE format.
   */
  public void save(OutputStream outputStream)
      throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream(mSampleData);
    // The stream length is given in frames, not bytes.
    AudioInputStream ais = new AudioInputStream(bais, mAudioFormat, mNumFrames);
    AudioSystem.write(ais, AudioFileFormat.Type.WAVE, outputStream);
  }

  private int mPlayStartIndex = 0;
  private SourceDataLine mLine;
  public void play(int sampleIndex, boolean newThread)
      throws LineUnavailableException {
    // Only one playback runs at a time, so a call while a line is open is ignored.
    if (mLine != null)
      return;
    // Obtain and open the line.
    DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, mAudioFormat);
    mLine = (SourceDataLine) AudioSystem.getLine(sourceInfo);
    mLine.open(mAudioFormat, 10000);
    if (mLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
      FloatControl control = (FloatControl) mLine.getControl(FloatControl.Type.MASTER_GAIN);
      control.setValue(control.getMaximum() - 0.01f);
    }
    // The frame index becomes a byte offset, so playback starts on a frame boundary.
    mPlayStartIndex = sampleIndex * mBytesPerFrame;
    // When newThread is false, this call blocks until the data has been written and drained.
    if (newThread) {
      new Thread(this).start();
    }
    else
      run();
  }

  @Override
  public void run() {
    mLine.start();
    // Write data to the internal buffer of the data line where it will be delivered to the speaker.
    mLine.write(mSampleData, mPlayStartIndex, mSampleData.length-mPlayStartIndex);
    SourceDataLine line = mLine;  // stopPlaying() may clear mLine meanwhile
    if (line != null)
      line.drain();
    // This clears mLine so that play can be called again.
    stopPlaying();
  }

  public synchronized void stopPlaying() {
    if (mLine != null) {
      mLine.stop();
      mLine.close();
      mLine = null;
    }
  }

  /* Used to enable an Undo command. Must be called before any modifications are made.
   * Subsequent calls to getSampleValue() must return the value before new values are stored.
   */
  public void startModification(int index, int length) {
    mModHistory.startModification(index, length);
  }

  public void endModification() {
    mModHistory.endModification();
  }

  public int undo() {
    return mModHistory.undo();
  }
  
  public int redo() {
    return mModHistory.redo();
  }
  
  /**
   * Undo records hold converted values, so undo and redo write them back through the channel and
   * inversion in force at that time.
   */
  public void setChannel(int channel) {
    mSelectedChannel = channel;
  }
  
  public void setInvert(boolean invert) {
    mInverted = invert;
  }
  
}
