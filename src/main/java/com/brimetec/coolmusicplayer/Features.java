/*
 * Immutable holder for the five scalar features and the loudness envelope that
 * AudioFeatures.features builds, with ENVELOPE matching the 48 points it fills.
 */
package com.brimetec.coolmusicplayer;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Audio features of a track; the envelope holds {@link #ENVELOPE} loudness points.
 */
public final class Features {
   private final float energy;
   private final float brightness;
   private final float tempo;
   private final float density;
   private final float dynamics;
   private final float[] envelope;
   public static final int ENVELOPE = 48;
   public static final Companion Companion = new Companion(null);

   public final float getEnergy() {
      return this.energy;
   }

   public final float getBrightness() {
      return this.brightness;
   }

   public final float getTempo() {
      return this.tempo;
   }

   public final float getDensity() {
      return this.density;
   }

   public final float getDynamics() {
      return this.dynamics;
   }

   /**
    * Returns the stored array itself, so a caller writing to it changes this object's envelope.
    */
   public final float[] getEnvelope() {
      return this.envelope;
   }

   /**
    * The envelope array is kept by reference, not copied.
    */
   public Features(float energy, float brightness, float tempo, float density, float dynamics, float[] envelope) {
      this.energy = energy;
      this.brightness = brightness;
      this.tempo = tempo;
      this.density = density;
      this.dynamics = dynamics;
      this.envelope = envelope;
   }

   /**
    * Holds no members; its one instance is made through the marker constructor with null.
    */
   public static final class Companion {
      // Marker constructor
      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }

      private Companion() {
      }
   }
}
