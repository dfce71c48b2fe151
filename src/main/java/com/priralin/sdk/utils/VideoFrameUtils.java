/*
 * Scales frames of one-byte pixels from one fixed size to another with RenderScript's bicubic
 * resize intrinsic. The constructor builds the context, the intrinsic and both allocations once,
 * so each resize call only copies in, runs and copies out.
 */
package com.priralin.sdk.utils;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;

public class VideoFrameUtils {
  private byte[] outResizeData = null;
  private RenderScript          rs               = null;
  private ScriptIntrinsicResize resizeIntrinsic  = null;
  private Type.Builder          origType         = null;
  private Type                  resizeType       = null;
  private Allocation            in               = null;
  private Allocation            out              = null;
  private Context context = null;

  public VideoFrameUtils(Context ctx, int origWidth,int origHeight,
               int resizeToW,int resizeToH)
  {
      this.context = ctx;
      // One byte per pixel matches the U8 element; this array is reused and overwritten by every
      // resize.
      this.outResizeData = new byte[resizeToW*resizeToH];

      // Create RenderScript
      this.rs = RenderScript.create(context);

      // Create Resize Intrinsic
      this.resizeIntrinsic = ScriptIntrinsicResize.create(rs);

      // Create Original Type Builder
      this.origType = new Type.Builder(this.rs, Element.U8(rs))
              .setX(origWidth)
              .setY(origHeight);
      // Create Input Allocation
      this.in = Allocation.createTyped(rs, origType.create(),
              Allocation.USAGE_SCRIPT);

      // Create Resize Type
      this.resizeType = Type.createXY(rs,this.in.getElement(),
              resizeToW,resizeToH);

      // Create Output Allocation
      this.out = Allocation.createTyped(rs,this.resizeType,Allocation.USAGE_SCRIPT);

  }

  /**
   * src is copied as origWidth by origHeight single-byte pixels. The same shared array is returned
   * on every call, so a caller keeping a frame must copy it before the next call.
   */
  public byte[] resize(byte[] src)
  {
  // Copy over YUV Bytes of Input Video Frame
      in.copyFrom(src);

   // Call Resize Operation
      resizeIntrinsic.setInput(in);
      resizeIntrinsic.forEach_bicubic(out);

   // Copy it to memory
      out.copyTo(this.outResizeData);

      return this.outResizeData;
  }

}
