/*
 * Captures mono 16-bit PCM and encodes it into a constant-bit-rate MP3 file. The constructor only
 * fixes the settings and the file path. start opens the AudioRecord and the output file, then
 * launches a thread that reads, converts and encodes buffers until stop clears mbRecording. stop
 * joins that thread, so the encoder has flushed and the file is closed before the AudioRecord is
 * released. start throws IOException when the rate is unsupported or the source cannot be opened.
 */
package com.ralvania.incallrecorder.lame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ralvania.incallrecorder.Tools.Utils;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records mono 16 bit audio from the microphone ("M") or the phone line ("L") on its own thread and
 * encodes it to <folder>/<name>#<params>#<time>.mp3 with the LAME encoder.
 */
public class RecMicToMp3 {

	private String msFilePath;
	private String msRecordSource;
	private int mSampleRate;
	private int mBitRate;
	private int mQuality;
	private float mfGain;
	private AudioRecord mAudioRecord;
	private Thread mThread;
	/**
	 * Volatile so the recording thread sees the write made by stop and leaves its loop.
	 */
	private volatile boolean mbRecording = false;

	public RecMicToMp3(String sFolder, String sName, String sRecordSource, String sOutSource, int iSampleRate, int iBitRate,
			int iQuality, float fGain) {
		msRecordSource = sRecordSource;
		mSampleRate = iSampleRate;
		mBitRate = iBitRate;
		mQuality = iQuality;
		mfGain = fGain;
		// The time field holds no '#', because the file name fields are split on it.
		String sTime = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(new Date());
		msFilePath = sFolder + "/" + sName + "#"
				+ Utils.BuildRecFileParams(sRecordSource, sOutSource, iSampleRate, iBitRate, iQuality, fGain) + "#" + sTime + ".mp3";
	}

	public String GetFilePath() {
		return msFilePath;
	}

	public void start() throws IOException {
		File file = new File(msFilePath);
		// If the folder still does not exist, the FileOutputStream below throws
		// FileNotFoundException, which is an IOException.
		file.getParentFile().mkdirs();
		int iSource = msRecordSource.equals(Utils.pRECORD_SRC_LINE) ? MediaRecorder.AudioSource.VOICE_CALL
				: MediaRecorder.AudioSource.MIC;
		int iMinBuffer = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (iMinBuffer <= 0)
			throw new IOException("Sample rate " + mSampleRate + " is not supported");
		mAudioRecord = new AudioRecord(iSource, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				iMinBuffer * 2);
		// A source the device refuses still constructs but stays uninitialised, so it is released
		// and reported instead of started.
		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			mAudioRecord.release();
			throw new IOException("Audio source cannot be recorded");
		}
		final FileOutputStream out = new FileOutputStream(file);
		final int iBufferSize = iMinBuffer;
		mAudioRecord.startRecording();
		mbRecording = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Encoder encoder = new Encoder();
				short[] pcm = new short[iBufferSize];
				int[] samples = new int[iBufferSize];
				// Allows 1.25 output bytes per input sample plus 7200; for example, 640 samples
				// give 8000 bytes, enough for one encode call.
				byte[] mp3 = new byte[(int) (1.25 * iBufferSize) + 7200];
				try {
					while (mbRecording) {
						int iRead = mAudioRecord.read(pcm, 0, iBufferSize);
						// A failed or empty read is skipped; the loop still ends once mbRecording
						// turns false.
						if (iRead <= 0)
							continue;
						// LAME's int input is full scale 32 bit.
						for (int i = 0; i < iRead; i++)
							samples[i] = pcm[i] << 16;
						// Shifting left by 16 maps a sample of 1000 to 65,536,000. The same array
						// goes in as both channels, and the mono setup encodes just one. The
						// returned count, which may be 0 while LAME gathers a frame, is the number
						// of bytes written.
						out.write(mp3, 0, encoder.lame.lame_encode_buffer_int(encoder.gfp, samples, samples, iRead, mp3, 0, mp3.length));
					}
					// After the loop ends, the flush writes out the frames still held in LAME's
					// buffers.
					out.write(mp3, 0, encoder.lame.lame_encode_flush(encoder.gfp, mp3, 0, mp3.length));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit, so the encoder is closed and the file handle released
					// even when a write fails.
					encoder.lame.lame_close(encoder.gfp);
					try {
						out.close();
					} catch (IOException e) {}
				}
			}
		});
		mThread.start();
	}

	public void stop() {
		// Calling stop before start, or a second time, does nothing.
		if (!mbRecording)
			return;
		mbRecording = false;
		try {
			mThread.join();
		} catch (InterruptedException e) {}
		// The AudioRecord is stopped only after the reader thread has ended, so it is never
		// released during a pending read.
		mAudioRecord.stop();
		mAudioRecord.release();
	}

	/**
	 * The LAME modules wired together for one mono CBR stream.
	 */
	private class Encoder {
		Lame lame = new Lame();
		LameGlobalFlags gfp;

		Encoder() {
			GainAnalysis ga = new GainAnalysis();
			BitStream bs = new BitStream();
			Presets p = new Presets();
			QuantizePVT qupvt = new QuantizePVT();
			Quantize qu = new Quantize();
			VBRTag vbr = new VBRTag();
			Version ver = new Version();
			ID3Tag id3 = new ID3Tag();
			Reservoir rv = new Reservoir();
			Takehiro tak = new Takehiro();
			MPGLib mpg = new MPGLib();
			Interface intf = new Interface();
			Common common = new Common();
			lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
			bs.setModules(ga, mpg, ver, vbr);
			id3.setModules(bs, ver);
			p.setModules(lame);
			qu.setModules(bs, rv, qupvt, tak);
			qupvt.setModules(tak, rv, lame.enc.psy);
			rv.setModules(bs);
			tak.setModules(qupvt);
			vbr.setModules(lame, bs, ver);
			mpg.setModules(intf, common);
			intf.setModules(vbr, common);
			// lame_init must follow the module wiring above; the fields set below are read by
			// lame_init_params, which runs last.
			gfp = lame.lame_init();
			gfp.num_channels = 1;
			gfp.in_samplerate = mSampleRate;
			gfp.out_samplerate = mSampleRate;
			gfp.mode = MPEGMode.MONO;
			gfp.VBR = VbrMode.vbr_off;
			gfp.brate = mBitRate;
			gfp.quality = mQuality;
			// The gain is LAME's input scale, which it leaves unapplied at 0 and at 1.
			gfp.scale = mfGain;
			// With no VBR tag and no automatic ID3 tag, the file begins directly with an MPEG
			// audio frame.
			gfp.bWriteVbrTag = false;
			id3.id3tag_init(gfp);
			gfp.write_id3tag_automatic = false;
			lame.lame_init_params(gfp);
		}
	}
}
