/*
 * Defines a fixed set of single-channel audio formats and converts them to and from two string
 * forms: short names such as "ulaw" and display labels such as "CCITT U-law". getWavAudioFormat
 * and getName map short names to constants and back, while fromString and toString do the same for
 * labels. fromString also falls back to short names. Every lookup compares against the constants
 * through the equals that audioFormat provides, and any format left unmatched takes the parent's
 * getName.
 */
package com.smile.sound;

public class WavAudioFormat extends audioFormat
{
 /**
  * Each constant passes sample rate, channel count, type and format code to the parent; all use
  * one channel and type 2, at 6000, 8000 or 11025 Hz.
  */
 public  static final WavAudioFormat PCM8_ULAW = new WavAudioFormat(8000,1,2,2);
 public  static final WavAudioFormat PCM8_ALAW = new WavAudioFormat(8000,1,2,6);
 public  static final WavAudioFormat PCM_LINEAR16 = new WavAudioFormat(8000,1,2,10);
 public  static final WavAudioFormat PCM_LINEAR8 = new WavAudioFormat(8000,1,2,3);
 public  static final WavAudioFormat PCM_8KHZ = new WavAudioFormat(8000,1,2,7);
 public  static final WavAudioFormat PCM_6KHZ = new WavAudioFormat(6000,1,2,7);
 public  static final WavAudioFormat PCM_11KHZ = new WavAudioFormat(11025,1,2,7);
 public  static final WavAudioFormat ADPCM_8KHZ = new WavAudioFormat(8000,1,2,0x0017);
 public  static final WavAudioFormat ADPCM_6KHZ = new WavAudioFormat(6000,1,2,0x0017);
 public  static final WavAudioFormat PCM6_ULAW = new WavAudioFormat(6000,1,2,2);
 public  static final WavAudioFormat PCM6_ALAW = new WavAudioFormat(6000,1,2,6);
 public  static final WavAudioFormat G7231 = new WavAudioFormat(8000,1,2,0x0042);
 public  static final WavAudioFormat TRUESPEECH = new WavAudioFormat(8000,1,2,0x0022);
 public  static final WavAudioFormat G729 = new WavAudioFormat(8000,1,2,0x0049);
 public  static final WavAudioFormat GSM610 = new WavAudioFormat(8000,1,2,0x0032);
 public  static final WavAudioFormat MSGSM = new WavAudioFormat(8000,1,2,0x0031);
 public  static final WavAudioFormat OPUSNB = new WavAudioFormat(8000,1,2,0x006e);
 public  static final WavAudioFormat OPUSWB = new WavAudioFormat(8000,1,2,0x006f);
 /**
  * Refers to the same instances as the constants above rather than copies.
  */
 public  static final WavAudioFormat[] DECODERS =
 { 
     PCM_LINEAR16,
     PCM8_ALAW,
     PCM8_ULAW
 };
 
 /**
  * Only "PCM16" is matched case-sensitively and every other short name ignores case, so "ULAW"
  * gives PCM8_ULAW but "pcm16" gives null. Unknown names return null, and a null name throws
  * NullPointerException.
  */
 public static WavAudioFormat getWavAudioFormat(String name)
 {
   if (name.equals("PCM16"))
     return PCM_LINEAR16;
   else
   if (name.equalsIgnoreCase("PCM8linear"))
     return PCM_LINEAR8;
   else
   if (name.equalsIgnoreCase("ulaw"))
     return PCM8_ULAW;
   else
   if (name.equalsIgnoreCase("alaw"))
     return PCM8_ALAW; 
   else  
   if (name.equalsIgnoreCase("PCM8"))
     return PCM_8KHZ; 
   else
   if (name.equalsIgnoreCase("PCM6"))
     return PCM_6KHZ; 
   else
   if (name.equalsIgnoreCase("PCM11"))
     return PCM_11KHZ; 
   else
   if (name.equalsIgnoreCase("ADPCM8"))
     return ADPCM_8KHZ; 
   else
   if (name.equalsIgnoreCase("ADPCM6"))
     return ADPCM_6KHZ; 
   else
   if (name.equalsIgnoreCase("ulaw6"))
     return PCM6_ULAW;
   else
   if (name.equalsIgnoreCase("alaw6"))
     return PCM6_ALAW; 
   else
   if (name.equalsIgnoreCase("G723"))
     return G7231;
   else
   if (name.equalsIgnoreCase("TrueSpeech"))
     return TRUESPEECH;
   else
   if (name.equalsIgnoreCase("GSM"))
     return GSM610;
   else
   if (name.equalsIgnoreCase("MSGSM"))
     return MSGSM;
   else
   if (name.equalsIgnoreCase("G729"))
     return G729; 
   else
   if (name.equalsIgnoreCase("Opus"))
     return OPUSNB; 
   else
   if (name.equalsIgnoreCase("Opus16"))
     return OPUSWB; 
   return null; 
 }  
 
 /**
  * Each label returned here is accepted by fromString, which maps it back to the same constant.
  */
 public String toString()
 {
   if (this.equals(PCM_LINEAR16))
     return "PCM 8 Khz 16 bit";
   else
   if (this.equals(PCM_8KHZ))
     return "PCM 8 Khz 8 bit";
   else
   if (this.equals(TRUESPEECH))
     return "DSP Group TrueSpeech";
   else
   if (this.equals(PCM8_ULAW))
     return "CCITT U-law";
   else
   if (this.equals(PCM8_ALAW))
     return "CCITT A-law";
   else
   if (this.equals(GSM610))
     return "GSM 6.10";
   else
   if (this.equals(MSGSM))
     return "Microsoft GSM";
   else
   if (this.equals(G7231))
     return "ITU-T G723.1";
   else
   if (this.equals(G729))
     return "ITU-T G729"; 
   else
   if (this.equals(PCM_LINEAR8))
     return "PCM 8Khz 8 bit linear"; 
   else
   if (this.equals(PCM_6KHZ))
     return "PCM 6 Khz"; 
   else
   if (this.equals(PCM_11KHZ))
     return "PCM 11 Khz"; 
   else
   if (this.equals(ADPCM_8KHZ))
     return "ADPCM 8 Khz"; 
   else
   if (this.equals(ADPCM_6KHZ))
     return "ADPCM 6 Khz"; 
   else
   if (this.equals(PCM6_ULAW))
     return "U-Law 6 Khz";
   else
   if (this.equals(PCM6_ALAW))
     return "A-Law 6 Khz"; 
   else
   if (this.equals(OPUSNB))
     return "Opus"; 
   else
   if (this.equals(OPUSWB))
     return "Opus 16 Khz"; 
   // Calls the parent's getName directly rather than this class's override, so an unmatched format
   // gets the same name that getName falls back to.
   return super.getName(); 
 }  
 
 /**
  * Labels are tried first, then short names through getWavAudioFormat. For example, "GSM" matches
  * no label and falls through to GSM610, while "Opus" is both a label and a short name for OPUSNB.
  * Only the first label comparison is case-sensitive.
  */
 public static WavAudioFormat fromString(String name)
 {
   if (name.equals("PCM 8 Khz 16 bit"))
     return PCM_LINEAR16;
   else
   if (name.equalsIgnoreCase("PCM 8 Khz 8 bit"))
     return PCM_8KHZ;
   else
   if (name.equalsIgnoreCase("DSP Group TrueSpeech"))
     return TRUESPEECH;
   else
   if (name.equalsIgnoreCase("CCITT U-law"))
     return PCM8_ULAW;
   else
   if (name.equalsIgnoreCase("CCITT A-law"))
     return PCM8_ALAW; 
   else  
   if (name.equalsIgnoreCase("GSM 6.10"))
     return GSM610; 
   else
   if (name.equalsIgnoreCase("Microsoft GSM"))
     return MSGSM; 
   else
   if (name.equalsIgnoreCase("ITU-T G723.1"))
     return G7231;
   else
   if (name.equalsIgnoreCase("ITU-T G729"))
     return G729;
   else
   if (name.equalsIgnoreCase("PCM 8Khz 8 bit linear")) 
     return PCM_LINEAR8; 
   else
   if (name.equalsIgnoreCase("PCM 6 Khz"))
     return PCM_6KHZ; 
   else
   if (name.equalsIgnoreCase("PCM 11 Khz"))
     return PCM_11KHZ; 
   else
   if (name.equalsIgnoreCase("ADPCM 8 Khz"))
     return ADPCM_8KHZ; 
   else
   if (name.equalsIgnoreCase("ADPCM 6 Khz"))
     return ADPCM_6KHZ; 
   else
   if (name.equalsIgnoreCase("U-Law 6 Khz"))
     return PCM6_ULAW;
   else
   if (name.equalsIgnoreCase("A-Law 6 Khz"))
     return PCM6_ALAW; 
   else
   if (name.equalsIgnoreCase("Opus"))
     return OPUSNB; 
   else
   if (name.equalsIgnoreCase("Opus 16 Khz"))
     return OPUSWB; 
   // A null result here means neither a label nor a short name matched.
   return getWavAudioFormat(name); 
 } 
 
 /**
  * Inverse of getWavAudioFormat: every short name returned here maps back to the same constant
  * there.
  */
 public String getName()
 {
   if (this.equals(PCM_LINEAR16))
     return "PCM16";
   else
   if (this.equals(PCM_LINEAR8))
     return "PCM8linear";
   else
   if (this.equals(PCM8_ULAW))
     return "ulaw";
   else
   if (this.equals(PCM8_ALAW))
     return "alaw"; 
   else  
   if (this.equals(PCM_8KHZ))
     return "PCM8"; 
   else
   if (this.equals(PCM_6KHZ))
     return "PCM6"; 
   else
   if (this.equals(PCM_11KHZ))
     return "PCM11"; 
   else
   if (this.equals(ADPCM_8KHZ))
     return "ADPCM8"; 
   else
   if (this.equals(ADPCM_6KHZ))
     return "ADPCM6"; 
   else
   if (this.equals(PCM6_ULAW))
     return "ulaw6";
   else
   if (this.equals(PCM6_ALAW))
     return "alaw6"; 
   else
   if (this.equals(G7231))
     return "G723";
   else
   if (this.equals(TRUESPEECH))
     return "TrueSpeech";
   else
   if (this.equals(GSM610))
     return "GSM";
   else
   if (this.equals(MSGSM))
     return "MSGSM";
   else
   if (this.equals(G729))
     return "G729"; 
   else
   if (this.equals(OPUSNB))
     return "Opus"; 
   else
   if (this.equals(OPUSWB))
     return "Opus16"; 
   // Formats built with other values end here, and their name comes from audioFormat.
   return super.getName(); 
 }  
    
 /**
  * Copies the four values of any audioFormat so that it gains these name mappings; whether it then
  * matches a constant depends on the parent's equals.
  */
 public WavAudioFormat(audioFormat format)
 {
  super(format.getSRate(),format.getChans(),format.getType(),format.getFormat());
 }
 
 /**
  * Arguments follow the order used by the constants: rate, channels, type, format.
  */
 public WavAudioFormat(int srate,int chans,int type,int format)
 {
  super(srate,chans,type,format);
 }
}
