/**
 * Holds one frame's origin, size and pixel, mask and palette bytes set by the constructor; the
 * animation and flip fields keep their defaults and paletteIndex starts at -1.
 */
public class SpriteFrame
{
	public int originX, originY, height, width;
	
	public byte[] pixelData;
	public byte[] maskData;
	public byte[] paletteData;
	
	public byte[] extraData;
	
	public boolean flipped;
	public int frameCount, frameIndex, speed, delay, duration;
	
	public byte paletteIndex = -1;
	public byte spare1, spare2;
	
	public SpriteFrame(int originX,
					   int originY,
					   int width,
					   int height,
					   byte[] pixelData,
					   byte[] maskData,
					   byte[] paletteData)
	{
		this.originX = originX;
		this.originY = originY;
		
		this.width = width;
		this.height = height;
		
		this.pixelData = pixelData;
		this.maskData = maskData;
		this.paletteData = paletteData;
	}
}
