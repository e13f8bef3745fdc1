/*
 * Decodes up to 20 seconds of a track's first audio stream, starting partway in, and reduces it to
 * a Features summary. analyse runs a MediaExtractor and MediaCodec loop, averages the decoded PCM
 * to mono and feeds each sample to pushSample. pushSample updates accumulator objects it shares
 * with the loop, and it emits one RMS value and one zero-crossing rate per 1024-sample frame.
 * features then turns those two frame series into loudness, brightness, dynamics, onset density, a
 * tempo estimate and a 48-point loudness envelope. Both steps return null when the audio can't be
 * read or is too short.
 */
package com.brimetec.coolmusicplayer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class AudioFeatures {
   private static final String TAG = "CoolMusicPlayer";
   /**
    * Samples per analysis frame; at 44.1 kHz one frame lasts about 23.2 ms, which is the time step
    * of both feature series.
    */
   private static final int FRAME = 1024;
   /**
    * Cap on analysed audio, counted in mono samples pushed; the wall-clock limit in analyse uses
    * its own literal of 20000 ms.
    */
   private static final int SECONDS = 20;

   /**
    * Returns null when no audio track exists, when anything in decoding throws, or when fewer than
    * 40 frames were gathered; the extractor is released on every path, and so is the decoder once
    * it has been created.
    */
   public final Features analyse(Context context, Uri uri) {
      MediaExtractor extractor = new MediaExtractor();
      MediaCodec codec = null;

      try {
         extractor.setDataSource(context, uri, null);
         int trackCount = extractor.getTrackCount();
         MediaFormat format = null;

         // Selects the first track whose MIME type starts with audio/; the break stops the scan
         // right after that match, so only one track is selected.
         for(int i = 0; i < trackCount; ++i) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString("mime");
            if (mime != null && mime.startsWith("audio/")) {
               extractor.selectTrack(i);
               format = trackFormat;
            }

            if (format != null) {
               break;
            }
         }

         if (format == null) {
            return null;
         }

         // Duration stays 0 when the format lacks it, which makes seekUs 0 and skips the seek.
         long durationUs = 0L;
         if (format.containsKey("durationUs")) {
            durationUs = format.getLong("durationUs");
         }

         // Start a quarter into the track, but never later than 30 s.
         long seekUs = durationUs > 90000000L ? 30000000L : durationUs / 4L;
         // For a 60 s track this seeks to 15 s; for a 200 s track it seeks to 30 s.
         if (seekUs > 0L) {
            extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
         }

         String mime = format.getString("mime");
         MediaCodec decoder = MediaCodec.createDecoderByType(mime);
         codec = decoder;
         decoder.configure(format, null, null, 0);
         decoder.start();
         // Container values; they are replaced once the decoder reports its own output format.
         int sampleRate = format.getInteger("sample-rate");
         int channels = format.getInteger("channel-count");
         // Mutable holders let pushSample keep its running sums between output buffers, since one
         // frame can span two buffers.
         ArrayList<Float> rms = new ArrayList<>();
         ArrayList<Float> zcr = new ArrayList<>();
         Ref.DoubleRef sumSq = new Ref.DoubleRef();
         Ref.IntRef zeroCross = new Ref.IntRef();
         Ref.FloatRef last = new Ref.FloatRef();
         Ref.IntRef inFrame = new Ref.IntRef();
         Ref.LongRef fed = new Ref.LongRef();
         // inputDone, outputDone and floatOutput are 0/1 flags; floatOutput starts at 0, so output
         // is read as 16-bit until a format change says otherwise.
         int inputDone = 0;
         int outputDone = 0;
         int floatOutput = 0;
         MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
         // Caps the loop at 20 s of wall-clock time; on timeout, the frames gathered so far are
         // still analysed.
         long deadline = SystemClock.elapsedRealtime() + 20000L;

         while(true) {
            if (outputDone != 0) {
               break;
            }

            if (SystemClock.elapsedRealtime() >= deadline) {
               break;
            }

            int index;
            if (inputDone == 0) {
               // Waits up to 10 ms for a free input buffer; feeding stops for good once the
               // extractor runs out.
               index = decoder.dequeueInputBuffer(10000L);
               if (index >= 0) {
                  ByteBuffer in = decoder.getInputBuffer(index);
                  int size = extractor.readSampleData(in, 0);
                  // A negative size means no more samples: an empty end-of-stream buffer is
                  // queued, and inputDone stops further reads.
                  if (size < 0) {
                     decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                     inputDone = 1;
                  } else {
                     decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                     extractor.advance();
                  }
               }
            }

            index = decoder.dequeueOutputBuffer(info, 10000L);
            // On a format change the output format is read again; the rate, channel count and
            // encoding taken here decide how later buffers are read.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               MediaFormat outFormat = decoder.getOutputFormat();
               sampleRate = outFormat.getInteger("sample-rate");
               channels = outFormat.getInteger("channel-count");
               // Without float PCM encoding, 16-bit samples are assumed.
               floatOutput = outFormat.containsKey("pcm-encoding") && outFormat.getInteger("pcm-encoding") == AudioFormat.ENCODING_PCM_FLOAT ? 1 : 0;
            } else if (index >= 0) {
               ByteBuffer out = decoder.getOutputBuffer(index);
               // Limits the view to this buffer's valid bytes and reads samples in native byte
               // order.
               out.position(info.offset);
               out.limit(info.offset + info.size);
               out.order(ByteOrder.nativeOrder());
               FloatBuffer samples;
               if (floatOutput != 0) {
                  samples = out.asFloatBuffer();

                  // Each group of channel samples is averaged into one mono sample; a trailing
                  // incomplete group is left unread.
                  while(samples.remaining() >= channels) {
                     float sum = 0.0F;

                     for(int ch = 0; ch < channels; ++ch) {
                        sum += samples.get();
                     }

                     pushSample(sumSq, last, zeroCross, inFrame, rms, zcr, fed, sum / (float)channels);
                  }
               } else {
                  ShortBuffer shorts = out.asShortBuffer();

                  while(shorts.remaining() >= channels) {
                     float sum = 0.0F;

                     for(int ch = 0; ch < channels; ++ch) {
                        // Dividing by 32768 maps 16-bit values into -1 up to just under 1, the
                        // same scale as float output.
                        sum += (float)shorts.get() / 32768.0F;
                     }

                     pushSample(sumSq, last, zeroCross, inFrame, rms, zcr, fed, sum / (float)channels);
                  }
               }

               decoder.releaseOutputBuffer(index, false);
               // Ends on the decoder's end-of-stream flag or once sampleRate × 20 mono samples were pushed,
               // e.g. 882000 at 44.1 kHz.
               if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || fed.element >= sampleRate * (long)SECONDS) {
                  outputDone = 1;
               }
            }
         }

         // Frame duration in seconds, e.g. 1024 / 44100 ≈ 0.0232 s, which lets features convert
         // frame counts into time.
         return this.features(rms, zcr, (float)FRAME / (float)sampleRate);
      } catch (Exception e) {
         Log.w(TAG, "analyse " + uri + ": " + e);
         return null;
      } finally {
         // stop gets its own try block because it throws when the codec was never started; release
         // must still run after it.
         if (codec != null) {
            try {
               codec.stop();
            } catch (Exception ignored) {
            }
         }

         if (codec != null) {
            codec.release();
         }

         extractor.release();
      }
   }

   // Accumulates one mono sample; every FRAME samples an RMS and zero-crossing rate value is emitted.
   private static final void pushSample(Ref.DoubleRef sumSq, Ref.FloatRef last, Ref.IntRef zeroCross, Ref.IntRef inFrame, ArrayList<Float> rms, ArrayList<Float> zcr, Ref.LongRef fed, float sample) {
      sumSq.element = sumSq.element + (double)(sample * sample);
      // Counts a crossing when the sign (non-negative versus negative) differs from the previous
      // sample; the previous value carries over between frames and buffers.
      if (sample >= 0.0F != last.element >= 0.0F) {
         zeroCross.element = zeroCross.element + 1;
      }

      last.element = sample;
      inFrame.element = inFrame.element + 1;
      // At 1024 samples, RMS = sqrt(sum of squares / 1024) and ZCR = crossings / 1024 are appended
      // and the frame sums are reset; an unfinished last frame never yields values.
      if (inFrame.element == FRAME) {
         rms.add((float)Math.sqrt(sumSq.element / (double)FRAME));
         zcr.add((float)zeroCross.element / (float)FRAME);
         sumSq.element = 0.0;
         zeroCross.element = 0;
         inFrame.element = 0;
      }

      // fed counts every sample, including those of unfinished frames, and drives the 20 s stop in
      // analyse.
      fed.element = fed.element + 1L;
   }

   private final float clamp(float v) {
      return RangesKt.coerceIn(v, 0.0F, 1.0F);
   }

   /**
    * Needs at least 40 RMS frames (about 0.93 s at 44.1 kHz), otherwise returns null; rms and zcr
    * are frame-aligned series as built by pushSample.
    */
   public final Features features(List<Float> rms, List<Float> zcr, float frameSeconds) {
      if (rms.size() < 40) {
         return null;
      } else {
         float mean = (float)CollectionsKt.averageOfFloat(rms);
         ArrayList<Float> squares = new ArrayList<>(rms.size());
         Iterator<Float> iterator = rms.iterator();

         while(iterator.hasNext()) {
            float v = iterator.next() - mean;
            squares.add(v * v);
         }

         double variance = CollectionsKt.averageOfFloat(squares);
         float std = (float)Math.sqrt(variance);
         // Mean RMS in decibels, with a tiny offset so log10 stays finite for silence; energy maps
         // -40 dB to 0 and -8 dB to 1, e.g. -24 dB gives 0.5.
         float db = 20.0F * (float)Math.log10(mean + 1.0E-9F);
         float energy = this.clamp((db + 40.0F) / 32.0F);
         // A mean zero-crossing rate of 0.02 maps to 0 and one of 0.15 maps to 1.
         float brightness = this.clamp(((float)CollectionsKt.averageOfFloat(zcr) - 0.02F) / 0.13F);
         // Spread is the coefficient of variation of loudness; a value of 0.8 reaches full
         // dynamics, and silent input with mean 0 gives 0.
         float spread = mean > 0.0F ? std / mean : 0.0F;
         float dynamics = this.clamp(spread / 0.8F);
         int size = rms.size();
         // Onset strength: positive rise of the RMS from one frame to the next.
         float[] flux = new float[size];

         // flux[0] stays 0 because the first frame has no predecessor.
         for(int i = 1; i < size; ++i) {
            flux[i] = Math.max(0.0F, rms.get(i) - rms.get(i - 1));
         }

         double sum = 0.0;
         int sz = 0;

         for(int j = 0; j < flux.length; ++j) {
            sum += (double)flux[j];
            ++sz;
         }

         float mu = (float)(sz == 0 ? Double.NaN : sum / (double)sz);
         ArrayList<Float> fluxSquares = new ArrayList<>(flux.length);

         for(int j = 0; j < flux.length; ++j) {
            float v = flux[j] - mu;
            fluxSquares.add(v * v);
         }

         float sd = (float)Math.sqrt(CollectionsKt.averageOfFloat(fluxSquares));
         float threshold = mean * 0.1F;
         int count = 0;

         // An onset is a local maximum of flux (ties with neighbours allowed) above mean plus one
         // standard deviation and above 10% of mean RMS; the first and last frames are never
         // counted.
         for(int j = 1; j < flux.length - 1; ++j) {
            float value = flux[j];
            if (value > mu + sd && value > threshold && value >= flux[j - 1] && value >= flux[j + 1]) {
               ++count;
            }
         }

         // Onsets per second divided by 6, e.g. 30 onsets over 430 frames of 0.0232 s (about 10 s)
         // gives 3 per second and density 0.5.
         float density = this.clamp((float)count / ((float)rms.size() * frameSeconds) / 6.0F);
         // Autocorrelation of the flux over lags between 180 and 60 BPM.
         int minLag = Math.max(1, MathKt.roundToInt(60.0F / (frameSeconds * 180.0F)));
         // At 44.1 kHz these lags are round(14.36) = 14 and round(43.07) = 43 frames.
         int maxLag = MathKt.roundToInt(60.0F / (frameSeconds * 60.0F));
         int half = flux.length / 2;
         // Capping the lag at half the series keeps each correlation summing over at least half
         // the frames.
         int lag = maxLag > half ? half : maxLag;
         int bestLag = minLag;
         // When the lag range is empty, bestLag stays minLag.
         if (minLag <= lag) {
            float best = -1.0F;
            int candidate = minLag;
            int current = minLag;

            while(true) {
               float corr = 0.0F;
               int n = flux.length - current;

               for(int j = 0; j < n; ++j) {
                  corr += flux[j] * flux[j + current];
               }

               // Dividing by the overlap n keeps long lags from being penalised for having fewer
               // products; the strict comparison keeps the shortest lag on ties.
               float score = corr / (float)n;
               if (score > best) {
                  best = score;
                  candidate = current;
               }

               if (current >= lag) {
                  bestLag = candidate;
                  break;
               }

               ++current;
            }
         }

         // Lag 43 at 0.0232 s gives about 60.1 BPM, while lag 14 gives about 184.6, which the
         // clamp holds at 180.
         float tempo = RangesKt.coerceIn(60.0F / ((float)bestLag * frameSeconds), 60.0F, 180.0F);
         float[] env = new float[Features.ENVELOPE];
         int total = rms.size();

         // Averages the frames in 48 near-equal spans; with fewer than 48 frames the start + 1
         // floor gives each bucket one frame, e.g. with 40 frames buckets 0 and 1 both cover frame
         // 0.
         for(int bucket = 0; bucket < Features.ENVELOPE; ++bucket) {
            int start = bucket * total / Features.ENVELOPE;
            int end = Math.max(start + 1, (bucket + 1) * total / Features.ENVELOPE);
            float s = 0.0F;

            for(int k = start; k < end; ++k) {
               s += rms.get(k);
            }

            env[bucket] = s / (float)(end - start);
         }

         float peak = env[0];

         for(int k = 1; k < Features.ENVELOPE; ++k) {
            peak = Math.max(peak, env[k]);
         }

         Float positivePeak = peak;
         // Scales the envelope so its highest point becomes 1; a peak that is not positive, such
         // as silence or NaN, leaves the values unscaled.
         if (!(peak > 0.0F)) {
            positivePeak = null;
         }

         float scale = positivePeak != null ? positivePeak.floatValue() : 1.0F;

         for(int k = 0; k < env.length; ++k) {
            env[k] /= scale;
         }

         return new Features(energy, brightness, tempo, density, dynamics, env);
      }
   }

   /**
    * The only instance, because the constructor is private; the class keeps no state between
    * calls.
    */
   public static final AudioFeatures INSTANCE = new AudioFeatures();

   private AudioFeatures() {
   }
}
