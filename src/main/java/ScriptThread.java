/*
 * Runs a per-frame bytecode interpreter in which each ScriptThread executes its own part of the
 * shared script array and also positions, animates and draws one screen element. updateAll walks
 * the activeIds list once per frame: it culls elements outside the camera, runs each live thread
 * until it yields or ends, and draws the static SpriteData objects that threads leave behind. It
 * then re-sorts the list by layer and vertical position when asked, and swaps and presents the
 * buffers. Operands are either immediates or indexes into the shared registers, the thread's
 * locals or a selected thread's locals, chosen by the two high bits of each opcode. Calls keep
 * return entries on the root thread's byte stack, and all static fields are shared by every
 * thread, so init must run before the first updateAll.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

final class ScriptThread extends GameData
{
	/**
	 * Number of thread slots handed out so far; finished threads leave null slots that spawn
	 * reuses, so this only grows.
	 */
	public static int	threadCount;
	/**
	 * Thread slots indexed by thread id; a null entry is a finished thread.
	 */
	public static ScriptThread[]	threads;
	/**
	 * Number of valid entries at the front of activeIds and sortKeys.
	 */
	public static int	activeCount;
	/**
	 * Update and draw order for one frame: a value of zero or more is a thread id, a negative
	 * value v is object ~v (so -1 is object 0), and -9999 is a placeholder that updateAll skips.
	 */
	public static short[]	activeIds;
	/**
	 * Sort keys parallel to activeIds, filled only when a resort runs; each is the owner's sortKey
	 * plus its y position.
	 */
	public static int[]	sortKeys;
	/**
	 * Any positive value at the end of updateAll triggers a resort; it is reset to zero at the
	 * start of every frame, so only this frame's requests count.
	 */
	private static short	sortRequests;
	/**
	 * Position of the updateAll loop in activeIds; registerActive decrements it when it removes an
	 * earlier entry, so the loop neither skips nor repeats an element after compaction.
	 */
	private static int	updateIndex;
	/**
	 * Drawn-only sprites placed by spawnObject, indexed by ~id.
	 */
	public static SpriteData[]	objects;
	/**
	 * High-water mark of object slots; cleared slots are reused before it grows.
	 */
	public static int	objectCount;
	/**
	 * Shared registers: operand indexes 0..59 map to entries 0..59 and indexes 120..127 map to
	 * entries 60..67, which is why there are 68.
	 */
	private static int[] registers = new int[68];
	/**
	 * Threads with a smaller sortKey are skipped by updateAll; at Integer.MIN_VALUE every thread
	 * passes.
	 */
	private static int minSortKey = Integer.MIN_VALUE;
	/**
	 * Culling margin read by updateAll: -1 never culls, -3 skips the thread unless offscreenUpdate
	 * is set, a positive n widens the view by n tiles on each side, and any other value culls
	 * against the exact view.
	 */
	public byte animState;
	/**
	 * Offset of the next byte to execute in script; it survives between frames, so a yielding
	 * thread resumes where it stopped.
	 */
	private int pc;
	/**
	 * Loop mark set by opcode 0x16 and jumped back to by opcode 0x0d.
	 */
	private int returnPc;
	/**
	 * Target of the last jump or call; pushReturn reads it from the selected thread to decide
	 * where the call goes.
	 */
	private int nextPc;
	/**
	 * Locals addressed by operand indexes 60..119, so the full range needs at least 60 entries.
	 */
	private int[] localVars = new int[GameData.localVarCount];
	/**
	 * Thread whose locals operand indexes 128 and above reach; spawn and opcode 0x2d change it,
	 * and after spawnObject it holds the new object's negative id.
	 */
	private short selfIndex;
	/**
	 * This thread's own slot in threads; compared with rootThread to find which thread's stack
	 * holds the return entries.
	 */
	private short ownId;
	/**
	 * Direction of the last animation played, so a change of direction restarts it.
	 */
	private boolean reversed;
	/**
	 * Return stack of 5-byte entries (selected thread id high and low byte, then pc bits 16-23,
	 * 8-15 and 0-7); only the root thread's buffer is used, and 100 bytes hold 20 nested entries.
	 */
	private byte[] stateBuffer;
	private int stateBufferPos;
	/**
	 * Ticks left before advanceAnimation moves to the next step; zero or less forces a reload from
	 * the wait operand.
	 */
	private byte animTicks;
	/**
	 * Size passed to setDrawParams before every run and copied into spawned objects; starts at
	 * 100.
	 */
	private short drawSize;
	private short extraState;
	/**
	 * Pixel origin of the cell cleared by opcode 0x3f 0x7e, reset to 0 at the start of each run.
	 */
	private short cellX;
	private short cellY;
	/**
	 * Current opcode; the extended forms shift their sub-opcode bytes in, so the unknown-command
	 * message shows the whole sequence.
	 */
	private static int opcode;
	/**
	 * First frame of the last animation played, used to detect a switch to another animation.
	 */
	private short lastFrame;
	/**
	 * Operand resolution mask: bit 0 decides whether the next operand read goes through
	 * resolveOperand, and each read shifts it right by one; -1 resolves every operand because the
	 * arithmetic shift keeps it -1.
	 */
	private static int paramMode;
	/**
	 * Persistent game state saved and loaded as one record; scripts read and write it in 16-bit
	 * little-endian slots.
	 */
	private static byte[] saveBuffer = new byte[GameData.defaultSaveSize];
	/**
	 * Result register tested by the conditional branches and set by comparisons, arithmetic and
	 * most query opcodes.
	 */
	private int cmpResult;
	/**
	 * Pixel position; posX -1 marks a thread with no position, which updateAll never culls.
	 */
	private short posX;
	private short posY;
	/**
	 * Bounding box in the same space as posX/posY, rebuilt by setFrame and the draw helpers and
	 * used for culling.
	 */
	private short boxLeft;
	private short boxRight;
	private short boxTop;
	private short boxBottom;
	/**
	 * Current frame index, -1 when none; updateAll does not cull a thread whose frame is -1.
	 */
	private short frame;
	/**
	 * Map cell holding the position; subX/subY is the pixel offset inside that cell, kept in
	 * 0..cell size - 1 by moveBy.
	 */
	private short tileX;
	private short tileY;
	private short subX;
	private short subY;
	/**
	 * Screen-space draw position, written by isOnScreen.
	 */
	private short screenX;
	private short screenY;
	/**
	 * Position in fixed point: the pixel value shifted left by 7, so 128 units make one pixel and
	 * moves smaller than a pixel accumulate here.
	 */
	private int fixedX;
	private int fixedY;
	/**
	 * Layer in the upper 16 bits; opcodes 0x31 and 0x3f 0x56 keep the low half zero, so adding
	 * posY orders elements by y within a layer.
	 */
	private int sortKey;
	/**
	 * Cell size captured when a run starts or the layout changes; used to turn tile operands into
	 * pixels and to size the cell cleared by 0x3f 0x7e.
	 */
	private short cellsW;
	private short cellsH;
	/**
	 * Screen-space origin for layouts other than 0; placeAligned and computeScreenPos subtract it.
	 */
	private short offsetX;
	private short offsetY;
	/**
	 * Scratch values shared between the opcode helpers; none carries meaning from one opcode to
	 * the next.
	 */
	private int scratchA;
	private int scratchB;
	private int scratchC;
	private int scratchD;
	private int scratchE;
	private int scratchF;
	private int scratchG;
	/**
	 * Offset of the current step from the animation's first frame, always a multiple of the frames
	 * per step.
	 */
	private short animOffset;
	/**
	 * 0 draws in world space relative to the camera; other values pick a screen-space grid in
	 * setLayoutMode.
	 */
	private byte layoutMode;
	/**
	 * Image slot chosen by 0x3f 0x8b and used by the image load, draw, size and release opcodes.
	 */
	private static int imageIndex;
	
	
	/**
	 * Creates a thread that starts at _pc with the map tile size as its cell size, no selected
	 * thread and an empty return stack.
	 */
	ScriptThread( int _pc, short _id )
	{
		pc = _pc;
		cellWidth = (short)tileWidth;
		cellHeight = (short)tileHeight;
		selfIndex = -1;
		ownId = _id;
		stateBuffer = new byte[ 100 ];
		stateBufferPos = 0;
		drawSize = 100;
		extraState = 0;
	}
	

	/**
	 * Sorts activeIds[low..high] ascending by sortKeys with a middle-element pivot, swapping both
	 * arrays together so each key stays with its id; pairs whose keys are equal are not exchanged,
	 * but both indexes still step past them.
	 */
	private static void quickSort( int low, int high )
	{
		int left = low;
		int right = high;
		int pivot = sortKeys[ ( low + high ) / 2 ];

		// After the two inner scans, left sits on a key at least the pivot and right on a key at
		// most the pivot, so exchanging them moves each to its side.
		while ( left <= right )
		{
			while ( sortKeys[ left ] < pivot )
			{
				left++;
			}

			while ( sortKeys[ right ] > pivot )
			{
				right--;
			}
			
			if ( left <= right )
			{
				if ( sortKeys[ left ] != sortKeys[ right ] )
				{
					// swap objects
					short tmpID = activeIds[ left ];
					activeIds[ left ] = activeIds[ right ];
					activeIds[ right ] = tmpID;
					
					// swap sort keys
					int tmpKey = sortKeys[ left ];
					sortKeys[ left ] = sortKeys[ right ];
					sortKeys[ right ] = tmpKey;
				}
				
				left++;
				right--;
			}
		}  
		
		// Once left and right have crossed, every key in low..right is at most the pivot and every
		// key in left..high at least the pivot, so the two ranges are sorted on their own.
		if ( low < right )
		{
			quickSort( low, right ); 
		}
  
		if ( left < high )
		{
			quickSort( left, high );    
		}
	}
	
	// Starts the script: the first thread at the script's entry.
	public static void init()
	{
		// activeIds and sortKeys are sized for threads and objects together because one list
		// orders both.
		threads = new ScriptThread[ maxThreads ];
		objects = new SpriteData[ maxObjects ];
		activeIds = new short[ maxThreads + maxObjects ];
		sortKeys = new int[ maxThreads + maxObjects ];
		objectCount = 0;
		// activeIds[0] is already 0 from allocation, so an active count of 1 makes thread 0 the
		// only entry.
		threadCount = activeCount = 1;
		threads[ 0 ] = new ScriptThread( 0, (short)0 );
		// posX -1 keeps thread 0 out of culling until its script places it.
		threads[ 0 ].posX = -1;
	}
	
	// Updates all objects.
	
	public static void updateAll()
	{
		GameData.prepareFrame();
		sortRequests = 0;
		redrawNeeded = false;
		// frameCounter advances before any script runs, so key release stamps compared in
		// jumpIfReleased see the new frame.
		GameScreen.frameCounter++;
		int obj;
		
		// The loop index is a static field because registerActive, called from scripts during this
		// loop, adjusts it when it compacts the list.
		for ( updateIndex = 0; updateIndex < activeCount; updateIndex++ )
		{
			short currID = activeIds[ updateIndex ];
			
			// In focus mode only the entry equal to focusId is updated or drawn; every other
			// thread pauses.
			if ( currID != -9999 && ( !focusMode || currID == focusId ) )
			{
				// A script that stops the game (opcode 0x3f 0x18 or an exception) ends the frame
				// at once, skipping the resort, map redraw and buffer swap.
				if ( !GameScreen.running )
				{
					return;
				}

				if ( currID >= 0 )
				{
					if ( threads[ currID ] != null && threads[ currID ].sortKey >= minSortKey )
					{
						int margin;
						
						// animState -3 skips the thread entirely unless offscreenUpdate is
						// nonzero, in which case it runs uncull like -1.
						if ( ( margin = threads[ currID ].animState ) == -3 )
						{
							if ( offscreenUpdate == 0 )
							{
								continue;
							}
							
							margin = -1;
						}
					
						// Only a thread with a position and a frame can be culled, since its box
						// is meaningless otherwise.
						if ( margin != -1 && threads[ currID ].posX != -1 && threads[ currID ].frame != -1 ) 
						{
							int marginX = 0;
							int marginY = 0;
							boolean onScreen = true;
							
							// Example: animState 2 with 16-pixel tiles widens the view by 32
							// pixels on each side, so a thread whose box ends 20 pixels left of
							// the camera still runs.
							if ( threads[ currID ].animState > 0 )
							{
								marginX = margin * tileWidth;
								marginY = margin * tileHeight;
							}
							
							if ( threads[ currID ].boxRight < ( cameraX - marginX ) || threads[ currID ].boxLeft > ( cameraX + viewWidth + marginX ) || threads[ currID ].boxTop > ( cameraY + viewHeight + marginY ) || threads[ currID ].boxBottom < ( cameraY - marginY ) )
							{
								onScreen = false;	// the object lies outside the current screen.
							}
							
							if ( !onScreen )
							{
								continue;
							}
						}
						
						// The layer is the high half of sortKey, e.g. key 0x30000 draws on layer
						// 3.
						drawLayer = threads[ currID ].sortKey >> 16;
						rootThread = currID;
						// runScript resets currentThread to -1, and only pushReturn or popReturn
						// set it again, so the loop normally runs once and continues only when
						// control passes to another thread.
						currentThread = currID;

						do
						{
							boolean ended = threads[ currentThread ].runScript();

							if ( !GameScreen.running )
							{
								return;
							}

							// An ended run clears the slot of the thread that started this chain
							// and requests a resort, which gives the null entry key MAX_VALUE so
							// it sinks to the end.
							if ( ended )
							{
								threads[ currID ] = null;
								sortRequests = 100;
							}
						}
						while ( currentThread != -1 );
					}
				}
				else
				{
					// Object ids are stored complemented, e.g. -3 selects objects[2].
					obj = ~currID;
				
					if ( objects[ obj ] != null )
					{
						// screenDirty is set for every live object, even one culled below.
						screenDirty = true;
						
						// A visible flag set by registerActive makes this pass skip the object
						// once and clears the flag, so it is drawn from the next frame on.
						if ( objects[ obj ].visible )
						{
							objects[ obj ].visible = false;
						}
						else
						{
							SpriteData sprite = objects[ obj ];
							
							if ( renderEnabled )
							{
								// Objects are culled against the exact view with no margin, and
								// only while renderEnabled is set.
								if ( sprite.left > cameraX + viewWidth || sprite.top > cameraY + viewHeight || sprite.right < cameraX || sprite.bottom < cameraY )
								{
									continue;
								}

								drawLayer = sprite.sortKey >> 16;
								GameData.setDrawParams( sprite.size, sprite.transform );
								
								GameData.drawFrame( false, sprite.frame, sprite.x - cameraX, sprite.y - cameraY );
							}
						}
					}
				}
			}
		}
		
		if ( sortRequests > 0 )
		{
			// Keys are rebuilt for every entry so the sort uses current positions; y is added so
			// lower elements draw later within a layer.
			for ( int i = 0; i < activeCount; i++ )
			{
				// Dead threads, threads with ownId -1 and empty object slots keep MAX_VALUE and
				// drift to the end of the order.
				int objSortKey = Integer.MAX_VALUE;
				short currID = activeIds[ i ];
					
				if ( currID >= 0 )
				{
					if ( threads[ currID ] != null && threads[ currID ].ownId != -1 )
					{
						objSortKey = threads[ currID ].sortKey +  threads[ currID ].posY;
					}
				}
				else
				{
					if ( objects[ ~currID ] != null )
					{
						objSortKey = objects[ ~currID ].sortKey +  objects[ ~currID ].y;
					}
				}
				
				sortKeys[ i ] = objSortKey;
			}

			quickSort( 0, activeCount - 1 );
		}

		// The map is redrawn only when a script asked for it this frame and the redraw is not
		// locked.
		if ( ( !redrawLocked ) && redrawNeeded )
		{
			imageLoading = false;
			GameData.redrawMap();
		}

		// The front and back buffer indexes swap every frame, and drawing then targets the new
		// back buffer.
		int x = frontBuffer;
		frontBuffer = backBuffer;
		backBuffer = x;

		GameData.presentLayer( 0, 31 );
		GameData.presentLayer( 0, 31 );
		GameData.setActiveBuffer( backBuffer );
	}
	
	
	/**
	 * Reads a zero-terminated string starting at pc and leaves pc just past the terminator; each
	 * byte becomes one char by a plain cast, so a negative byte turns into a char in
	 * U+FF80..U+FFFF.
	 */
	private String readString()
	{
		StringBuffer sb = new StringBuffer();
		
		while ( script[ pc ] != 0 )
		{
			sb.append( ( char )script[ pc++ ] );
		}
		
		pc++;
		return sb.toString();
	}
	

	/**
	 * Reads one signed byte (-128..127), resolves it when bit 0 of paramMode is set, and shifts
	 * paramMode so the next read checks the next bit; with paramMode 2 (binary 10) the first
	 * operand stays literal and the second is resolved.
	 */
	private int readOperand8()
	{
		int operand = script[ pc++ ];
		
		if ( ( paramMode & 1 ) != 0 )
		{
			operand = resolveOperand(  operand );
		}

		paramMode >>= 1;
		return operand;
	}
	
	
	/**
	 * Reads a little-endian signed 16-bit value: the high byte keeps its sign, so bytes 0x34 0x12
	 * give 0x1234 and 0xFF 0xFF give -1; a resolved value uses only its low byte as the variable
	 * index.
	 */
	private int readOperand16()
	{
		int operand = ( script[ pc + 1 ] << 8 ) | ( script[ pc ] & 0xff );
		pc += 2;

		if ( ( paramMode & 1 ) != 0 )
		{
			operand = resolveOperand( operand );
		}

		paramMode >>= 1;
		return operand;
	}
	
	
	/**
	 * Reads a little-endian 32-bit value with the same resolve-and-shift step as the shorter
	 * reads.
	 */
	private int readOperand32()
	{
		int operand = ( script[ pc + 3 ] << 8 ) | ( script[ pc + 2 ] & 0xff ); 
		operand = ( operand << 8 ) | ( script[ pc + 1 ] & 0xff ); 
		operand = ( operand << 8 ) | ( script[ pc ] & 0xff ); 
		pc += 4;

		if ( ( paramMode & 1 ) != 0 )
		{
			operand = resolveOperand( operand );
		}

		paramMode >>= 1;
		return operand;
	}
	
	
	/**
	 * Reads a little-endian signed 24-bit value, used for absolute script addresses; bytes 00 00
	 * 80 give -8388608.
	 */
	private int readOperand24()
	{
		int operand = ( script[ pc + 2 ] << 8 ) | ( script[ pc + 1 ] & 0xff );
		operand = ( operand << 8 ) | ( script[ pc ] & 0xff ); 		
		pc += 3;
		
		if ( ( paramMode & 1 ) != 0 )
		{
			operand = resolveOperand( operand );
		}

		paramMode >>= 1;
		return operand;
	}
	

	// 0..59 and 120..127 are shared registers, 60..119 this thread's locals, 128+ the selected thread's locals.
	private int resolveOperand( int _index )
	{
		// Masking maps a signed operand byte onto 0..255, so -1 selects index 255, local 127 of
		// the selected thread.
		int index = _index & 0xff;

		if ( index < 60 )
		{
			return registers[ index ];
		}

		if ( index < 120 )
		{
			return localVars[ index - 60 ];
		}

		if ( index < 128 )
		{
			return registers[ ( index - 120 ) + 60 ];
		}
		
		// When selfIndex is out of range or its slot is empty, the exception is printed and the
		// read yields 0.
		try
		{
			return threads[ selfIndex ].localVars[ index - 128 ];
		}
		catch( Exception exc )
		{
			exc.printStackTrace();
		}

		return 0;
	}


	/**
	 * Mirror of resolveOperand for writes with the same index map; a write through index 128+ to a
	 * missing selected thread is dropped without notice.
	 */
	private void storeValue( int _index, int _value )
	{
		int index = _index & 0xff;

		if ( index < 60 )
		{
			registers[ index ] = _value;
			return;
		}

		if ( index < 120 )
		{
			localVars[ index - 60 ] = _value;
			return;
		}

		if ( index < 128 )
		{
			registers[ ( index - 120 ) + 60 ] = _value;
			return;
		}
		
		try
		{
			threads[ selfIndex ].localVars[ index - 128 ] = _value;
			return;
		}
		catch( Exception exc ){}
	}
	
	
	/**
	 * Converts script units, 64 per cell, into fixed point: with a 16-pixel cell, 32 units give
	 * (32 * 16) << 1 = 1024, which is 8 pixels after >> 7.
	 */
	private int tileToFixedX( int _x )
	{
		return ( _x * cellWidth ) << 1;
	}


	private int tileToFixedY( int _y )
	{
		return ( _y * cellHeight ) << 1;
	}
	
	
	/**
	 * Converts fixed point back to script units: 2048 with 16-pixel cells gives 1024 / 16 = 64
	 * units, one cell; fractions of a unit are truncated.
	 */
	private int fixedToTileY( int _y )
	{
		 return ( ( _y >> 1 ) / cellHeight );
	}
	
	
	private int fixedToTileX( int _x )
	{
		return ( ( _x >> 1 ) / cellWidth );
	}
	
	
	/**
	 * Rebuilds the bounding box from the frame table's offset and size around the current
	 * position, so culling and size queries follow the new frame.
	 */
	private void setFrame( short _frame )
	{
		frame = _frame;
		boxLeft = ( short )( posX + frameTable.offsetX( frame ) );
		boxTop = ( short )( posY + frameTable.offsetY( frame ) );
		boxRight = ( short )( boxLeft + frameTable.width( frame ) );
		boxBottom = ( short )( boxTop + frameTable.height( frame ) );
	}


	/**
	 * Writes screenX/screenY as a side effect before testing, which the draw helpers rely on. In
	 * layout 0 the position is made camera-relative and a box wholly outside the view is rejected;
	 * other layouts add the layout offset and always pass. With rendering off it returns false
	 * before touching the screen position.
	 */
	private boolean isOnScreen()
	{
		if ( !renderEnabled )
		{
			return false;
		}

		if ( layoutMode == 0 )
		{
			short objLeft = boxLeft;
			screenX = (short)( posX - cameraX );
			screenY = (short)( posY - cameraY );
			
			if ( objLeft > cameraX + viewWidth )
			{
				return false;
			}

			if ( boxTop > cameraY + viewHeight )
			{
				return false;
			}
			
			if( objLeft < cameraX && boxRight < cameraX ) 
			{
				return false;
			}
			
			if ( boxTop < cameraY && boxBottom < cameraY ) 
			{
				return false;
			}
		}
		else
		{
			screenX = (short)( posX + offsetX );
			screenY = (short)( posY + offsetY );
		}

		return true;
	}
	
	
	private void draw()
	{
		// Only frames that pass isOnScreen are drawn; a culled frame leaves screenDirty alone.
		if ( !isOnScreen() )
		{
			return;
		}

		GameData.drawFrame( layoutMode != 0, frame, screenX, screenY );
		screenDirty = true;
	}
	
	// Draws a primitive at the current position; modes 3 and 4 size their box from a text slot.
	
	private void drawPrimitive( int mode, int hAlign, int vAlign, int range, int color )
	{
		boxLeft = boxRight = posX;
		boxTop = boxBottom = posY;
		
		if ( mode == 4 || mode == 3 )
		{
			int width = GameData.textWidth( range );
			
			// For hAlign 1 a text 40 pixels wide at posX 100 gets the box 80..120; hAlign 2 gives
			// 60..100.
			switch ( hAlign )
			{
				case 0: boxRight += width;
				case 1:  							// MIDDLE
				
					boxLeft -= width >> 1;
					boxRight += width >> 1;
					break;

				case 2: boxLeft -= width; break;	// RIGHT
			}
		
			// The vertical cases work the same way with the text height: vAlign 1 centres the box
			// on posY and vAlign 2 puts its bottom there.
			int height = GameData.textHeight( range );
			
			switch ( vAlign )
			{
				case 0: boxBottom += height; boxTop -= height >> 1; boxBottom += height >> 1; break;
				case 1: boxTop -= height >> 1; boxBottom += height >> 1; break; // MIDDLE
				case 2: boxTop -= height; break;
			}
		}
		
		// drawText receives the anchor and the alignment and places the text itself; the box built
		// above only feeds culling and later size queries.
		if ( !isOnScreen() )
		{
			return;
		}

		GameData.drawText( layoutMode != 0, mode, screenX, screenY, hAlign, vAlign, range, color );
		screenDirty = true;
	}
	
	
	/**
	 * Builds the box from the size and alignment, e.g. hAlign 1 with w 30 at posX 50 gives 35..65.
	 * posX/posY move to the box's top-left only while isOnScreen runs, so fillShape gets top-left
	 * screen coordinates, and are restored on both paths. Mode 13 is filled even when culled.
	 */
	private void drawShape( short mode, short w, short h, short hAlign, short vAlign )
	{
		short xOrg = posX;
		short yOrg = posY;
		boxLeft = boxRight = posX;
		boxTop = boxBottom = posY;

		if ( hAlign == 1 )
		{
			boxLeft -= w >> 1;								// MIDDLE
		}
		else if ( hAlign == 2 )
		{
			boxLeft -= w;									// RIGHT
		}
		
		boxRight = ( short )( boxLeft + w );
		
		if ( vAlign == 1 )
		{
			boxTop -= h >> 1;								// MIDDLE
		}
		else if ( vAlign == 2 )
		{
			boxTop -= h;									// BOTTOM
		}
		
		boxBottom = ( short )( boxTop + h );
		
		posX = boxLeft;
		posY = boxTop;
		
		if ( !isOnScreen() && mode != 13 )
		{
			posX = xOrg;
			posY = yOrg;
			return;
		}
		
		posX = xOrg;
		posY = yOrg;
		GameData.fillShape( layoutMode != 0, mode, screenX, screenY, w, h );
		screenDirty = true;
	}
	
	
	/**
	 * Aligns an image box like drawShape but moves posX/posY itself; the box is left at the image
	 * bounds for later culling and size queries.
	 */
	private void drawImageAligned( int index, int hframe, int vframe, int w, int h, int hAlign, int vAlign )
	{
		short xOrg = posX;
		short yOrg = posY;
				
		if ( hAlign == 1 )
		{
			posX -= w >> 1;							// MIDDLE
		}
		else if ( hAlign == 2 )
		{
			posX -= w;								// RIGHT 
		}
		
		if ( vAlign == 1 )
		{
			posY -= h >> 1;							// MIDDLE 
		}
		else if ( vAlign == 2 )
		{
			posY -= h;								// BOTTOM
		}
		
		boxLeft = posX;
		boxTop = posY;
		
		boxRight = ( short )( boxLeft + w );
		boxBottom = ( short )( boxTop + h );
		boolean onScreen = isOnScreen();
		
		posX = xOrg;
		posY = yOrg;
		
		if ( !onScreen )
		{
			return;
		}

		GameData.drawImage( layoutMode != 0, index, screenX, screenY );
		screenDirty = true;
	}

	
	/**
	 * Adds tile-unit offsets in fixed point, derives the new pixel position, then shifts the box
	 * and sub-cell by the pixel change and carries sub-cell overflow into the tile index. Example
	 * with 16-pixel cells: subX 14 and a 4-pixel move right give subX 18, which becomes 2 with
	 * tileX + 1.
	 */
	private void moveBy( int xOffs, int yOffs )
	{
		if ( xOffs != 0 )
		{
			fixedX += tileToFixedX( xOffs );
		}
		
		if ( yOffs != 0 )
		{
			fixedY += tileToFixedY( yOffs );
		}

		// x and y hold old minus new pixel position, so subtracting them moves the box by the
		// actual change; a move smaller than one pixel changes only fixedX/fixedY.
		short x = posX;
		posX = ( short )( fixedX >> 7 );
		x = ( short )( x - posX );
		short y = posY;
		posY = ( short )( fixedY >> 7 );
		y = ( short )( y - posY );
		boxLeft = ( short )( boxLeft - x );
		boxRight = ( short )( boxRight - x );
		boxTop = ( short )( boxTop - y );
		boxBottom = ( short )( boxBottom - y );
		subX = ( short )( subX - x );

		while ( subX < 0 )
		{
			subX += cellWidth;
			tileX--;
		}

		while ( subX >= cellWidth )
		{
			subX -= cellWidth;
			tileX++;
		}

		subY = ( short )( subY - y );

		while ( subY < 0 )
		{
			subY += cellHeight;
			tileY--;
		}

		while ( subY >= cellHeight )
		{
			subY -= cellHeight;
			tileY++;
		}
	}
	

	/**
	 * Replaces saveBuffer with the stored record, showing a progress bar meanwhile. The name is
	 * lower-cased and an empty name falls back to a fixed default; any exception returns false
	 * with the previous buffer already zeroed.
	 */
	private static boolean loadData( String filename )
	{
		filename = filename.toLowerCase();
		
		GameData.progressVisible = true;
		GameData.showProgress( 0 );
		
		showProgress( 5 );
		showProgress( 10 );
		showProgress( 15 );
		
		for ( int i = 0; i < saveBuffer.length; i++ )
		{
			saveBuffer[ i ] = 0;
		}
		
		if ( filename.length() == 0 )
		{
			filename = "C4M0";
		}
		
		try
		{
			int saveDataLen = saveBuffer.length;
			// The loaded record becomes the buffer, so its length follows the record; a null
			// result falls back to a zeroed buffer of the old length.
			saveBuffer = RecordStore.loadRecord( filename );
			
			if ( saveBuffer == null && saveDataLen > 0 )
			{
				saveBuffer = new byte[ saveDataLen ];
			}

			showProgress( 80 );
		}
		catch( Exception e )
		{
			GameData.progressVisible = false;
			return false;
		}

		showProgress( 85 );
		showProgress( 90 );
		showProgress( 95 );
		GameData.progressVisible = false;
		// Clearing the close, message and event flags drops any request a script raised before the
		// load.
		GameData.closeRequested = false;
		GameData.messageActive = false;
		GameData.eventPending = false;
		return true;
	}
	

	/**
	 * Writes the whole saveBuffer under the lower-cased or default name; an exception makes it
	 * return false, and the flags are cleared on both outcomes.
	 */
	private static boolean saveData( String filename )
	{
		filename = filename.toLowerCase();
		
		GameData.progressVisible = true;
		GameData.showProgress( 0 );
		showProgress( 5 );
		showProgress( 10 );
		showProgress( 15 );
		
		if ( filename.length() == 0 )
		{
			filename = "C4M0";
		}
		
		boolean saved = false;
		
		try
		{
			RecordStore.saveRecord( filename, saveBuffer, 0, saveBuffer.length, true );
			saved = true;
			showProgress( 80 );
		}
		catch ( Exception e ){}
		
		showProgress( 85 );
		showProgress( 90 );
		showProgress( 95 );
		
		GameData.progressVisible = false;
		GameData.closeRequested = false;
		GameData.messageActive = false;
		GameData.eventPending = false;
		return saved;
	}


	/**
	 * Centres the x position in its cell and clears the frame: with 16-pixel cells, tileX 3 gives
	 * subX 8, posX 56 and fixedX 7168.
	 */
	private void snapToTileX()
	{
		frame = -1;
		subX = ( short )( cellWidth >> 1 );
		posX = ( short )( tileX * cellWidth + subX );
		fixedX = posX << 7;
	}


	private void snapToTileY()
	{
		frame = -1;
		subY = ( short )( cellHeight >> 1 );
		posY = ( short )( tileY * cellHeight + subY );
		fixedY = posY << 7;
	}
		

	// Pops a return entry (thread id and 24-bit pc) from the root thread's stack.
	private boolean popReturn( int currThread )
	{
		// Non-root threads forward to the root, so one stack serves the whole chain. The pop reads
		// the 5-byte entry back to front, leaving stateBufferPos on the entry's first byte, and
		// restores the caller's pc. Returning to the same thread keeps it running; otherwise
		// currentThread is set and true makes runScript yield so updateAll runs that thread next.
		if ( rootThread != ownId )
		{
			return threads[ rootThread ].popReturn( currThread );
		}
		
		stateBufferPos--;
		int threadPC = stateBuffer[ stateBufferPos-- ] & 0xff;
		threadPC |= ( stateBuffer[ stateBufferPos-- ] & 0xff ) << 8;
		threadPC |= ( stateBuffer[ stateBufferPos-- ] & 0xff ) << 16;
		int selectedThread = ( stateBuffer[ stateBufferPos-- ] & 0xff );
		selectedThread |= ( stateBuffer[ stateBufferPos ] & 0xff ) << 8;
		threads[ currThread ].pc = threadPC & 0xffffff;
		
		if ( selectedThread == currThread )
		{
			return false;
		}
		
		currentThread = selectedThread;
		return true;
	}
	
	
	// Pushes a return entry onto the root thread's stack and jumps to the selected thread's target.
	private boolean pushReturn( int currThread, int selectedThread )
	{
		if ( rootThread != ownId )
		{
			return threads[ rootThread ].pushReturn( currThread, selectedThread );
		}
		
		stateBuffer[ stateBufferPos++ ] = ( byte )( selectedThread >> 8 );
		stateBuffer[ stateBufferPos++ ] = ( byte )selectedThread;
		int threadPC = threads[ currThread ].pc;
		stateBuffer[ stateBufferPos++ ] = ( byte )( threadPC >> 16 );
		stateBuffer[ stateBufferPos++ ] = ( byte )( threadPC >> 8 );
		stateBuffer[ stateBufferPos++ ] = ( byte )threadPC;
		threads[ currThread ].pc = threads[ selectedThread ].nextPc;
		
		if ( currThread == selectedThread )
		{
			return false;
		}
		
		currentThread = currThread;
		return true;
	}
	
	
	/**
	 * Takes the highest empty slot below threadCount, since the loop does not stop at the first;
	 * with none free it appends unless threadCount has reached maxThreads - 1, and then leaves
	 * selfIndex -1. The new thread has no position and the given sortKey, and selfIndex stays on
	 * it so operands 128+ can set its locals right away.
	 */
	private void spawn( int _pc, int _sortKey )
	{
		selfIndex = -1;
		
		for ( int i = 0; i < threadCount; i++ )
		{
			if ( threads[ i ] == null )
			{
				selfIndex = (short)i;
			}
		}
		
		if ( selfIndex == -1 )
		{
			if ( threadCount >= ( maxThreads - 1 ) )
			{
				return;
			}
			
			selfIndex = (short)threadCount;
			activeIds[ threadCount + objectCount ] = selfIndex;
			threadCount++;
		}
		
		threads[ selfIndex ] = new ScriptThread( _pc, selfIndex );
		threads[ selfIndex ].posX = -1;
		threads[ selfIndex ].sortKey = _sortKey;
		registerActive( selfIndex );
	}
	
	
	/**
	 * Removes the id itself and every dead entry by shifting the tail down one place, re-checking
	 * the index that moved in, then appends the id so it is updated last this frame.
	 */
	private void registerActive( int id )
	{
		for ( int index = 0; index < activeCount; index++ )
		{
			short currID = activeIds[ index ];
			
			if ( currID == id || ( currID >= 0 && threads[ currID ] == null ) || ( currID < 0 && objects[ ~currID ] == null ))
			{
				System.arraycopy( activeIds, index + 1, activeIds, index, activeCount - index - 1 );
				activeIds[ --activeCount ] = 0;
				
				if ( updateIndex > index )
				{
					updateIndex--;
				}
				
				index--;
			}
		}
		
		activeIds[ activeCount++ ] = (short)id;
		
		// An object appended here whose key sorts before its creator's is flagged visible, which
		// makes updateAll skip it once before the next resort moves it forward.
		if ( id < 0 )
		{
			int threadKey = sortKey + posY;
			int objectKey = objects[ ~id ].sortKey + objects[ ~id ].y;
			
			if ( objectKey < threadKey )
			{
				objects[ ~id ].visible = true;
			}
		}
	}
	

	/**
	 * Places the position on an anchor of the view (layout 0) or the whole screen (other layouts):
	 * bits 0-1 pick centre (1) or right (2, 3), bits 2-3 pick middle (4) or bottom (8, 12).
	 * Example: viewWidth 176, alignment 1, x 0 gives x 88 + cameraX in layout 0.
	 */
	private void placeAligned( int x, int y, int alignment )
	{
		switch ( alignment & 3 )
		{
			case 1:	// CENTER
			if ( layoutMode == 0 )
			{
				x += viewWidth >> 1;
			}
			else
			{
				x += screenWidth >> 1;
			}
			
			break;
			
			case 2:	// RIGHT
			case 3:

			if ( layoutMode == 0 )
			{
				x += viewWidth;
			}
			else
			{
				x += screenWidth;
			}

			break;
		}
		
		switch ( alignment & 12 )
		{
			case 4:	// MIDDLE
			if ( layoutMode == 0 )
			{
				y += viewHeight >> 1;
			}
			else
			{
				y += screenHeight >> 1;
			}

			break;

			case 8:	// BOTTOM
			case 12:

			if ( layoutMode == 0 )
			{
				y += viewHeight;
			}
			else
			{
				y += screenHeight;
			}

			break;
		}
		
		if ( layoutMode == 0 )
		{
			x += cameraX;
			y += cameraY;
		}
		
		x -= offsetX;
		y -= offsetY;
		posX = (short)x;
		posY = (short)y;
		fixedX = posX << 7;
		fixedY = posY << 7;
		
		// Tile and sub-cell come from the pixel position, guarded against a zero cell size.
		if ( cellWidth > 0 && cellHeight > 0 )
		{
			tileX = (short)( posX / cellWidth );
			tileY = (short)( posY / cellHeight );
			subX = (short)( posX % cellWidth );
			subY = (short)( posY % cellHeight );
		}
	}
	
	/**
	 * Clears every object whose anchor lies in the one-cell rectangle starting at left/top and
	 * counts them in cmpResult; their activeIds entries remain until a later compaction or resort,
	 * and updateAll skips the empty slots meanwhile.
	 */
	private void removeObjectsInRect( int left, int top )
	{
		cmpResult = 0;
		
		for ( int i = 0; i < objectCount; i++ )
		{
			if ( objects[ i ] != null && objects[ i ].x >= left && objects[ i ].x < left + cellWidth && objects[ i ].y >= top && objects[ i ].y < top + cellHeight )
			{
				objects[ i ] = null;
				cmpResult++;
			}
		}
	}
	
	
	/**
	 * Operands: first frame, step count, frames per step, wait (negative plays backwards) and a
	 * mask of frames to draw within a step. Example: first 10, 3 steps, 2 frames, wait 4, mask 1
	 * draws frames 10, 12, 14 in turn, each for 4 calls. A wait of 0 never reaches zero ticks, so
	 * the animation holds its step.
	 */
	private void advanceAnimation()
	{
		short left = 0;
		short right = 0;
		short top = 0;
		short bottom = 0;
		short firstFrame = (short)readOperand8();
		short length = (short)readOperand8();
		short frames = (short)readOperand8();
		int wait = 0;
		int boundsSet = 0;
		boolean reverse = false;
		
		if ( ( wait = readOperand8() ) < 0 )
		{
			reverse = true;
			wait = -wait;
		}
			
		// A new animation, a new direction or used-up ticks reloads the wait; only the first two
		// also reset the step, so a reload alone keeps the place.
		if ( firstFrame != lastFrame || reversed != reverse || animTicks <= 0 )
		{
			animTicks = (byte)wait;
				
			if ( firstFrame != lastFrame || reversed != reverse )
			{
				animOffset = (short)( reverse ? ( length - 1 ) * frames : 0 );
			}
		}
		
		reversed = reverse;
		int mask = readOperand8();
		lastFrame = firstFrame;
		short currFrame = ( short )( animOffset + firstFrame );
		animTicks--;

		if ( animTicks == 0 )
		{
			if ( reverse )
			{
				animOffset = (short)( animOffset - frames );
			}
			else
			{
				animOffset = (short)( animOffset + frames );
			}
		}
			
		// Steps wrap: forward past the last step returns to 0, and backward below 0 returns to the
		// last step.
		if ( animOffset >= ( length * frames ) )
		{
			animOffset = 0;
		}
		
		if ( animOffset < 0 )
		{
			animOffset = (short)( ( length - 1 ) * frames );
		}
		
		// Each set mask bit draws that frame; the loop then merges the boxes so the stored box
		// covers every drawn frame, or is all zero when the mask selects none.
		for ( int i = 0; i < frames; i++ )
		{
			if ( ( 1 & mask ) == 1 )
			{
				setFrame( currFrame );
				draw();
				
				if ( boundsSet == 0 )
				{
					left = boxLeft;
					right = boxRight;
					top = boxTop;
					bottom = boxBottom;

					boundsSet = 1;
				}
				else
				{
					if ( left > boxLeft )
					{
						left = boxLeft;
					}
					
					if ( right < boxRight )
					{
						right = boxRight;
					}
					
					if ( top > boxTop )
					{
						top = boxTop;
					}
					
					if ( bottom < boxBottom )
					{
						bottom = boxBottom;
					}
				}
			}
				
			currFrame++;
			mask >>>= 1;
		}
			
		boxLeft = left;
		boxRight = right;
		boxTop = top;
		boxBottom = bottom;
	}


	/**
	 * Executes opcodes until the thread yields (returns false) or ends (returns true after 0x32,
	 * 0x3f 0x18 or any exception).
	 */
	private boolean runScript()
	{
		try
		{
			// Each run starts with the current cell size as the clear-cell unit, no thread handoff
			// and this thread's draw size.
			cellX = cellY = 0;
			cellsW = cellWidth;
			cellsH = cellHeight;
			currentThread = -1;
			GameData.setDrawParams( drawSize, 0 );
	
			while ( true )
			{	
				// The top two bits of an opcode select how its operands are resolved.
				opcode = script[ pc++ ];
				// Mode 1 becomes -1 so every operand is resolved; mode 2 takes a mask byte from
				// the stream, one bit per operand; mode 3 stays 3, resolving the first two
				// operands; mode 0 resolves none.
				paramMode = ( opcode & 0xc0 ) >> 6;
				opcode &= 0x3f;
	
				if ( paramMode == 1 )
				{
					paramMode = -1;
				}
				else if ( paramMode == 2 )
				{
					paramMode = script[ pc++ ] & 0xff;
				}
	
				switch ( opcode )
				{
					case 0x00:
					{
						// Opcodes of this form read their first byte directly as a variable index
						// without consuming a paramMode bit; any nonzero mode then resolves the
						// second byte.
						int idx = script[ pc++ ];
						storeValue( idx, ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] );
						break;
					}
	
					// Branches by a signed byte measured from the offset byte itself: offset 5 at
					// address 100 lands on 105; when not taken only the offset byte is skipped.
					case 0x01:
					{
						int imm = script[ pc++ ];

						if ( paramMode != 0 )
						{
							imm = resolveOperand( imm );
						}

						int offset = script[ pc ];

						if ( cmpResult == imm )
						{
							pc += offset;
							nextPc = pc;
							break;
						}

						pc++;
						break;
					}
	
					case 0x02:
					{
						int imm = script[ pc++ ];

						if ( paramMode != 0 )
						{
							imm = resolveOperand( imm );
						}

						int offset = script[ pc ];

						if ( cmpResult != imm )
						{
							pc += offset;
							nextPc = pc;
							break;
						}

						pc++;
						break;
					}
	
					case 0x03:
						storeValue( script[ pc++ ], readOperand16() );
						break;
	
					// The offset is unsigned and measured from the offset byte; any nonzero mode
					// turns it into a backward jump.
					case 0x04:
					{
						int offs = script[ pc ] & 0xff;

						if ( paramMode != 0 )
						{
							offs = -offs;
						}

						pc += offs;
						nextPc = pc;
						break;
					}
	
					// Absolute jump to a 24-bit address.
					case 0x05:
						nextPc = readOperand24();
						pc = nextPc;
						break;
	
					// Comparisons always resolve the first operand as a variable and leave 1 or 0
					// in cmpResult.
					case 0x06:
						if ( resolveOperand( script[ pc++ ] ) == ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) )
						{
							cmpResult = 1;
						}
						else
						{
							cmpResult = 0;
						}

						break;
	
					// Call: the 24-bit target becomes nextPc and pushReturn saves the pc after the
					// operand.
					case 0x07:
						nextPc = readOperand24();
						pushReturn( ownId, ownId );
						break;
	
					case 0x08:
						cmpResult = script[ pc++ ];

						if ( paramMode != 0 )
						{
							cmpResult = resolveOperand( cmpResult );
						}

						break;
	
					case 0x09:
					{
						int dx = readOperand8();
						int dy = readOperand8();
						moveBy( dx, dy );
						break;
					}
	
					case 0x0a:
					{
						int var = script[ pc++ ];
						cmpResult = resolveOperand( var ) + ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] );
						storeValue( var, cmpResult );
						break;
					}
	
					case 0x0b:
					{
						int var = script[ pc++ ];
						cmpResult = resolveOperand( var ) + 1;
						storeValue( var, cmpResult );
						break;
					}
	
					case 0x0c:
					{
						int var = script[ pc++ ];
						cmpResult = resolveOperand( var ) - ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] );
						storeValue( var, cmpResult );
						break;
					}
					
					// Jumps back to the mark last set by 0x16.
					case 0x0d:
						pc = returnPc;
						break;
	
					case 0x0e:
						if ( resolveOperand( script[ pc++ ] ) < ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) )
						{
							cmpResult = 1;
						}
						else
						{
							cmpResult = 0;
						}

						break;
	
					// Return: a return to another thread yields so updateAll can switch to it.
					case 0x0f:
						if ( popReturn( ownId ) )
						{
							return false;
						}
	
						break;
	
					case 0x10:
						if ( resolveOperand( script[ pc++ ] ) > ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) )
						{
							cmpResult = 1;
						}
						else
						{
							cmpResult = 0;
						}

						break;
	
					// Yield: pc already points past the opcode, so the next frame continues with
					// the following instruction.
					case 0x11:
						return false;
	
					case 0x12:
					{
						int x = readOperand8();
						int y = readOperand8();
						int alignment = readOperand8() & 0xff;
						placeAligned( x, y, alignment );
						break;
					}
	
					case 0x13:
						jumpIfPressed( false );
						break;
	
					case 0x14:
					{
						int var = script[ pc++ ];
						cmpResult = resolveOperand( var ) - 1;
						storeValue( var, cmpResult );
						break;
					}
	
					case 0x15:
						storeValue( script[ pc++ ], cmpResult );
						break;
	
					case 0x16:
						returnPc = pc;
						break;
	
					case 0x17:
					{
						int var = script[ pc++ ];
						storeValue( var, resolveOperand( var ) * ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) );
						break;
					}
	
					case 0x18:
					{
						int var = script[ pc++ ];
						int num = script[ pc++ ];
						
						if ( paramMode != 0 )
						{
							num = resolveOperand( num );
						}
						
						// A zero divisor skips the store and leaves the variable unchanged.
						if ( num != 0 )
						{
							storeValue( var, resolveOperand( var ) / num );
						}

						break;
					}
					
					case 0x19:
					{
						setFrame( (short)( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) );
						draw();
						break;
					}
					
					case 0x1b:
					{
						int textIndex = readOperand8() - 2;
						int hAlign = readOperand8();
						int vAlign = readOperand8();
						
						drawPrimitive( 3, hAlign, vAlign, textIndex, -32768 );
						break;
					}
					
					// Reads a little-endian 16-bit table entry at address + 2 * index, with a
					// signed high byte.
					case 0x1c:
					{
						int var = script[ pc++ ];
						int parms = readOperand24();
						int offset = readOperand8() << 1;
						int val = ( script[ parms + offset ] & 0xff ) + ( script[ parms + offset + 1 ] << 8 );
						storeValue( var, val );
						break;
					}
					
					// Reads a signed byte table entry at address + index.
					case 0x1d:
					{
						int var = script[ pc++ ];
						int parms = readOperand24();
						int offset = readOperand8();
						int val = script[ parms + offset ];
						storeValue( var, val );
						break;
					}
					
					case 0x1e:
					{
						int var = script[ pc++ ];
						storeValue( var, resolveOperand( var ) << ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) );
						break;
					}
					
					case 0x1f:
					{
						int var = script[ pc++ ];
						storeValue( var, resolveOperand( var ) >> ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) );
						break;
					}
					
					case 0x20:
					{
						GameData.colorRed = (short)( readOperand8() & 0xff );
						GameData.colorGreen = (short)( readOperand8() & 0xff );
						GameData.colorBlue = (short)( readOperand8() & 0xff );
						break;
					}
					
					case 0x21:
						drawShapeCommand();
						break;

					case 0x22:
						tileX = (short)readOperand16();
						tileY = (short)readOperand16();
						snapToTileX();
						snapToTileY();
						break;
					
					case 0x23:
						setPositionFromTiles();
						break;
					
					case 0x24:
					{
						readOperand8();
						readOperand8();						
						break;
					}

					// Range jump table: a 16-bit default offset at currPC is followed by one
					// offset per value. Example: low 3, high 5, value 4 reads the entry at currPC
					// + 4; out of range reads the default. Offsets are relative to currPC.
					case 0x25:
					{
						int value = readOperand8();
						int low = readOperand16();
						int high = readOperand16();
						int currPC = pc;
						
						if ( value >= low && value <= high )
						{
							pc += ( ( ( value - low ) << 1 ) + 2 );
							pc = currPC + readOperand16();
							nextPc = pc;
						}
						else
						{
							pc = currPC + readOperand16();
						}

						break;
					}
	
					// Writes into the script array itself, which doubles as writable data for the
					// table reads; 0x27 writes 16 bits little-endian.
					case 0x26:
					{
						int value = readOperand8();
						int address = readOperand24();
						int offset = readOperand8();
						script[ address + offset ] = (byte)value;
						break;
					}
					
					case 0x27:
					{
						int value = readOperand8();
						int address = readOperand24();
						int offset = readOperand8() << 1;
						script[ address + offset ] = (byte)value;
						script[ address + offset + 1 ] = (byte)( value >> 8 );
						break;
					}
					
					// Converts pixels to script units: with 16-pixel cells, 8 pixels give (8 << 6)
					// / 16 = 32 units.
					case 0x28:
					{
						int var = script[ pc++ ];
						int value = readOperand8();
						storeValue( var, ( value << 6 ) / cellHeight );
						break;
					}
					
					case 0x29:
					{
						int var = script[ pc++ ];
						int value = readOperand8();
						storeValue( var, ( value << 6 ) / cellWidth );
						break;
					}
					
					// Stores a 32-bit little-endian value plus the address of its last byte,
					// turning a relative offset into an absolute script address.
					case 0x2a:
					{
						storeValue( script[ pc++ ], ( script[ pc++ ] & 0xff | ( script[ pc++ ] & 0xff ) << 8 | ( script[ pc++ ] & 0xff ) << 16 | ( script[ pc++ ] & 0xff ) << 24 ) + ( pc - 1 ) );
						break;
					}
	
					// Animates with advanceAnimation and yields until the next frame.
					case 0x2b:
						advanceAnimation();
						return false;
	
					// Selects the thread whose locals operands 128 and above reach.
					case 0x2d:
						selfIndex = (short)resolveOperand( script[ pc++ ] );
						break;
					
					case 0x2e:
						jumpIfReleased( false );
						break;
	
					case 0x2f:
						jumpIfDown( false );
						break;
	
					case 0x30:
						captionText = readString();
						break;
					
					// Spawns a thread on the given layer and forces a resort so it takes its place
					// in the draw order.
					case 0x31:
					{
						int key = readOperand8();
						int address = readOperand24();
						int shiftedKey = key << 16;
						spawn( address, shiftedKey );
						sortRequests = 1000;
						break;
					}
					
					// Ends the thread; updateAll clears its slot.
					case 0x32:
						return true;
					
					case 0x33:
						leftLabel = readString();
						labelsChanged = true;
						break;
					
					case 0x34:
						GameScreen.clearKeys( false );
						break;
	
					case 0x35:
						spawn( readOperand24(), 0 );
						break;
	
					// Extended opcodes: the sub-opcode byte is read without a paramMode bit and
					// appended to opcode for the error message.
					case 0x3f:
					{
						int subOp = script[ pc++ ] & 0xff;
						opcode = ( opcode << 8 ) | subOp;
	
						switch ( subOp )
						{
							case 0x00:
								rightLabel = readString();
								labelsChanged = true;
								break;
							
							case 0x01:
								setLayoutMode();
								break;
							
							// Writes a 16-bit value into save slot k, bytes 2k and 2k + 1, low
							// byte first.
							case 0x02:
							{
								int value = readOperand8();
								int k = readOperand8() << 1;
								saveBuffer[ k++ ] = (byte)value;
								saveBuffer[ k ] = (byte)( value >> 8 );
								break;
							}
	
							case 0x03:
							{
								int var = script[ pc++ ];
								int offset = readOperand8();
	
								offset <<= 1;
								storeValue( var, ( saveBuffer[ offset ] & 0xff ) + ( saveBuffer[ offset + 1 ] << 8 ) );
								break;
							}
	
							case 0x04:
								animState = ( byte )readOperand8();
								break;
	
							// Logical OR of the variable and the operand, stored as 1 or 0.
							case 0x06:
							{
								int var = script[ pc++ ];
	
								if ( ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) == 0 && resolveOperand( var ) == 0 )
								{
									cmpResult = 0;
								}
								else
								{
									cmpResult = 1;
								}
	
								storeValue( var, cmpResult );
								break;
							}
	
							// Logical NOT: 1 if the variable was 0, otherwise 0.
							case 0x07:
							{
								int var = script[ pc++ ];
								cmpResult = ( resolveOperand( var ) == 0 ) ? 1 : 0;
								storeValue( var, cmpResult );
								break;
							}
	
							// Logical AND of the variable and the operand, stored as 1 or 0.
							case 0x08:
							{
								int var = script[ pc++ ];
	
								if ( ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) != 0 && resolveOperand( var ) != 0 )
								{
									cmpResult = 1;
								}
								else
								{
									cmpResult = 0;
								}
	
								storeValue( var, cmpResult );
								break;
							}
	
							case 0x0b:
							{
								// Switches the game state and yields.
								int state = readOperand8();
								switchState( state );
								return false;
							}
							
							case 0x0e:
								GameData.renderMode = (byte)( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] );
								break;
							
							case 0x0f:
								drawAtPosition();
								break;
							
							case 0x10:
								statusText = readString();
								break;
							
							// Stores a text slot's pixel size converted to script units.
							case 0x11:
							{
								int textIndex = readOperand8() - 2;
								int widthVar = script[ pc++ ];
								int heightVar = script[ pc++ ];
								storeValue( widthVar, fixedToTileX( GameData.textWidth( textIndex ) << 7 ) );
								storeValue( heightVar, fixedToTileY( GameData.textHeight( textIndex ) << 7 ) );
								break;
							}
							
							// Absolute conditional jumps on cmpResult; unlike 0x01/0x02 the target
							// is a 24-bit address.
							case 0x12:
							{
								int val = readOperand8();
								int addr = readOperand24();
	
								if ( cmpResult == val )
								{
									pc = addr;
									nextPc = pc;
								}
	
								break;
							}
	
							case 0x13:
							{
								int val = readOperand8();
								int addr = readOperand24();
	
								if ( cmpResult != val )
								{
									pc = addr;
									nextPc = pc;
								}
	
								break;
							}
	
							// Case table: each entry is a 16-bit value and a 16-bit offset from
							// currPC; a match jumps, otherwise the loop steps past the offset, and
							// with no match pc ends just after the table.
							case 0x14:
							{
								int cmp = readOperand8();
								int numCases = readOperand16();
								int currPC = pc;
	
								for ( int casei = 0; casei < numCases; casei++ )
								{
									if ( cmp == readOperand16() )
									{
										pc = currPC + readOperand16();
										nextPc = pc;
										break;
									}
	
									pc += 2;
								}
	
								break;
							}
	
							case 0x15:
								storeValue( script[ pc++ ], readOperand32() );
								break;
	
							// 16-bit signed jump measured from the offset's high byte: offset 10
							// with its low byte at 200 lands on 211.
							case 0x16:
							{
								int offset = script[ pc++ ] & 0xff;
								offset |= script[ pc ] << 8;
								pc += offset;
								nextPc = pc;
								break;
							}
							
							// Stops the game and ends the thread; updateAll returns at once.
							case 0x18:
							{
								GameScreen.running = false;
								return true;
							}
	
							// Position in script units.
							case 0x1c:
								storeValue( script[ pc++ ], fixedToTileX( fixedX ) );
								break;
	
							case 0x1d:
								storeValue( script[ pc++ ], fixedToTileY( fixedY ) );
								break;
							
							case 0x1e:
								stateFlag = script[ pc++ ];
								break;
							
							case 0x1f:
							{
								int textIndex = readOperand8() - 2;
								int color = readOperand8();
								int hAlign = readOperand8();
								int vAlign = readOperand8();
								drawPrimitive( 4, hAlign, vAlign, textIndex, color );
								break;
							}
	
							case 0x21:
								storeValue( script[ pc++ ], cmpResult = tileX );
								break;
	
							case 0x22:
								storeValue( script[ pc++ ], cmpResult = tileY );
								break;
	
							case 0x23:
							{
								int keyMap = readOperand8();
								GameScreen.loadKeyMap( (byte)keyMap );
								break;	
							}
							
							case 0x24:
								storeValue( script[ pc++ ], selfIndex );
								break;
	
							case 0x26:
								handleSaveOp();
								break;
	
							case 0x27:
								handleArrayOp();
								break;
	
							case 0x2a:
								readOperand8();
								break;
	
							case 0x2d:
								computeScreenPos();
								break;
							
							case 0x32:
							{
								int extension = script[ pc++ ] & 0xff;
								opcode = ( opcode << 8 ) | extension;
								break;
							}

							// Stores one character of a text slot, or 0 for an index outside
							// 0..length - 1.
							case 0x34:
							{
								int var = script[ pc++ ];
								int textIndex = readOperand8() - 2;
								int index = readOperand8();
								int len = GameData.textLength( textIndex );
								
								if ( len <= index || index < 0 )
								{
									storeValue( var, 0 );
								}
								else
								{
									storeValue( var, GameData.textBuffer[ GameData.textOffsets[ textIndex ] + index ] );
								}
	
								break;
							}
	
							case 0x44:
							{
								int var = script[ pc++ ];
								cmpResult = resolveOperand( var ) & ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] );
								storeValue( var, cmpResult );
								break;
							}
	
	
							case 0x45:
							{
								int var = script[ pc++ ];
								cmpResult = resolveOperand( var ) | ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] );
								storeValue( var, cmpResult );
								break;
							}
	
	
							case 0x49:
								// Adds to the pending sort requests so a script can force a resort
								// this frame.
								sortRequests = (short)( sortRequests + ( script[ pc++ ] & 0xff ) );
								break;
	
							case 0x4c:
							{
								int var = script[ pc++ ];
								storeValue( var, Math.abs( resolveOperand( var ) ) );
								break;
							}
							
							// Copies the source text into the target slot up to its terminator or
							// either slot's end, adds a terminator if room remains and sets the
							// target's state to -1.
							case 0x50:
							{
								int target = readOperand8() - 2;
								int source = readOperand8() - 2;
								int end = GameData.textOffsets[ source + 1 ];
								int dest = GameData.textOffsets[ target ];
								int destEnd = GameData.textOffsets[ target + 1 ];
								
								for ( int pos = GameData.textOffsets[ source ]; pos < end && dest < destEnd && GameData.textBuffer[ pos ] != 0; pos++ )
								{
									GameData.textBuffer[ dest ] = GameData.textBuffer[ pos ];
									dest++;
								}
								
								if ( dest < destEnd )
								{
									GameData.textBuffer[ dest ] = 0;
								}
								
								GameData.textState[ target ] = -1;
								break;
							}
							
							case 0x53:
							{
								int var = script[ pc++ ];
								storeValue( var, fixedToTileX( GameData.textWidth( readOperand8() - 2 ) << 7 ) );
								break;
							}
							
							case 0x54:
							{
								int pressed = GameScreen.lastPressedIndex;
								cmpResult = pressed;
								storeValue( script[ pc++ ], pressed );
								break;
							}
	
							case 0x56:
								// Sets the layer in the sortKey's high half, e.g. 2 gives 0x20000.
								sortKey = readOperand8() << 16;
								break;
							
							case 0x57:
							{
								int xVar = script[ pc++ ];
								int yVar = script[ pc++ ];
								storeValue( xVar, cursorX );
								storeValue( yVar, cursorY );
								break;
							}
	
							case 0x5f:
							{
								int widthVar = script[ pc++ ];
								int heightVar = script[ pc++ ];
								storeValue( widthVar, screenWidth );
								storeValue( heightVar, screenHeight );
								break;
							}							
							
							case 0x60:
								readOperand8();
								break;
	
							case 0x61:
							{
								int var = script[ pc++ ];
								int divisor = readOperand8();
	
								// A zero divisor skips the store, like 0x18.
								if ( divisor != 0 )
								{
									storeValue( var, resolveOperand( var ) % divisor );
								}
	
								break;
							}
							
							// Another level of sub-opcodes, also appended to opcode.
							case 0x64:
							{
								int extension = script[ pc++ ] & 0xff;
								opcode = ( opcode << 8 ) | extension;
	
								switch ( extension )
								{
									case 0x03:
									{
										int filled = readOperand16();
										int width = readOperand16();
										int height = readOperand16();
										int hAlign = readOperand16();
										int vAlign = readOperand16();
										
										// A zero fill flag picks shape mode 7, anything else mode
										// 6; sizes are raw pixels.
										short theType = (short)( ( filled == 0 ) ? 7 : 6 );
										drawShape( theType, (short)width, (short)height, (short)hAlign, (short)vAlign );
										break;
									}
	
									case 0x04:
									{
										configureViewport( false );
										break;
									}
	
									case 0x05:
									{
	
										// Sets a clip rectangle; clipApplied false makes it take
										// effect on the next draw.
										clipX = (short)readOperand8();
										clipY = (short)readOperand8();
										clipWidth = (short)readOperand8();
										clipHeight = (short)readOperand8();
										clipEnabled = true;
										clipApplied = false;
										break;
									}
	
									case 0x08:
									{
										int frameIndex = readOperand8();
										byte widthVar = script[ pc++ ];
										byte heightVar = script[ pc++ ];
										int width = frameTable.width( frameIndex );
										int height = frameTable.height( frameIndex );
										storeValue( widthVar, width );
										storeValue( heightVar, height );
										break;
									}
								}
								break;
							}
	
							case 0x78:
								handleTimeOp();
								break;

							
							case 0x7b:
								// Same animation as 0x2b but without yielding.
								advanceAnimation();
								break;
	
							case 0x7c:
								GameData.showNotice( noticeText = readString() );
								break;
								
							case 0x7d:
								spawnObject();
								break;
							
							case 0x7e:
								// Cell indexes are scaled by the run's cell size before clearing
								// objects in that cell.
								cellX = (short)( readOperand8() * cellsW );
								cellY = (short)( readOperand8() * cellsH );
								removeObjectsInRect( cellX, cellY );
								break;
							
							case 0x86:
							{
								// Allocates the image slot table; earlier images are dropped.
								int count = readOperand8();
								images = new Image[ count ];
								break;
							}
							
							case 0x87:
							{
								images = null;
								break;
							}
							
							case 0x88:
								loadImage();
								break;
	
							case 0x89:
								releaseImage();
								break;
	
							case 0x8a:
							{
								int index = imageIndex;
								int hAlign = readOperand8();
								int vAlign = readOperand8();
		
								// The slot table must exist (0x3f 0x86) and the selected slot must
								// hold an image to draw.
								if ( images[ index ] != null )
								{
									drawImageAligned( index, 0, 0, images[ index ].getWidth(), images[ index ].getHeight(), hAlign, vAlign );
								}
	
								break;
							}
							
							case 0x8b:
								imageIndex = readOperand8();
								break;

							case 0x8e:
								handleParseInt();
								break;
							
							case 0x92:
							{
								int textIndex = readOperand16();
								GameData.textState[ textIndex - 2 ] = -1;
								break;
							}
							
							case 0x93:
								handleTextOp();
								break;
	
							case 0x97:
							{
								int widthVar = script[ pc++ ];
								int heightVar = script[ pc++ ];
								
								if ( images[ imageIndex ] != null )
								{
									storeValue( widthVar, images[ imageIndex ].getWidth() );
									storeValue( heightVar, images[ imageIndex ].getHeight() );
								}
								else
								{
									storeValue( widthVar, 0 );
									storeValue( heightVar, 0 );
								}
								break;
							}
							
							case 0xa0:
								bgRed = GameData.colorRed;
								bgGreen = GameData.colorGreen;
								bgBlue = GameData.colorBlue;
								bgColorSet = true;
								break;
							
							case 0xa5:
								cmpResult = 0;
								break;
							
							case 0xa7:
								// Bit test: cmpResult is nonzero when the given bit of the
								// variable is set.
								cmpResult = resolveOperand( script[ pc++ ] ) & ( 1 << ( ( paramMode != 0 ) ? resolveOperand( script[ pc++ ] ) : script[ pc++ ] ) );
								break;
								
							// A zero flag clears the bit; a nonzero flag is ORed in shifted by the
							// bit number, so a flag of 1 sets exactly that bit.
							case 0xa8:
							{
								int var = script[ pc++ ];
								int bit = readOperand8();
								int setBit = readOperand8();
								
								if ( setBit == 0 )
								{
									cmpResult = resolveOperand( var ) & ~( 1 << bit );
								}
								else
								{
									cmpResult = resolveOperand( var ) | ( setBit << bit );
								}
								storeValue( var, cmpResult );
								break;
							}
	
							case 0xaa:
								// Converts script units to pixels: 32 units with 16-pixel cells
								// give (32 * 16) >> 6 = 8.
								storeValue( script[ pc++ ], ( readOperand8() * cellWidth ) >> 6 );
								break;
								
							case 0xab:
								storeValue( script[ pc++ ], ( readOperand8() * cellHeight ) >> 6 );
								break;
							
							case 0xb0:
							{
								// Fills a mode-13 shape whose size is given in script units.
								drawShape( (short)13, (short)( tileToFixedX( readOperand16() ) >> 7 ), (short)( tileToFixedY( readOperand16() ) >> 7 ), (short)readOperand16(), (short)readOperand16() );
								break;
							}

							case 0xb1:
							{
								int var = script[ pc++ ];
								storeValue( var, GameData.textLength( readOperand8() - 2 ) );
								break;
							}
	
							case 0xbb:
								handleMessageOp();
								break;
	
							case 0xbc:
								skipPad();
								break;

							case 0xbd:
								skipFlag();
								break;
	
							case 0xbe:
								handleExtendedOp();
								break;

							case 0xc2:
								handleResourceOp();
								break;
	
							case 0xc3:
								pc++;
								break;
								
							case 0xc5:
							{
								int widthVar = script[ pc++ ];
								int heightVar = script[ pc++ ];
								
								// Stores the size of the current bounding box, e.g. after a draw.
								int width = boxRight - boxLeft;
								int height = boxBottom - boxTop;
								storeValue( widthVar, width );
								storeValue( heightVar, height );
								break;
							}
							
							case 0xc6:
								handleAudioOp();
								break;
	
							case 0xca:
							{
								cmpResult = 5 * 1000 + 330;
								break;
							}
	
							case 0xd2:
								searchTileRange();
								break;
	
							case 0xe5:
								GameData.scriptParam = readOperand32();
								break;
	
							case 0xf0:
							{
								int extension = script[ pc++ ] & 0xff;
	
								switch ( extension )
								{
									case 0x7d:
									{
										String property = readString();
										int textIndex = readOperand8() - 2;
										property = CGame.instance.getAppProperty( property );
	
										if ( property != null )
										{
											GameData.setText( textIndex, property );
											cmpResult = 1;
										}
										else
										{
											cmpResult = 0;
										}
	
										break;
									}
	
									case 0x7e:
									{
										int textIndex = readOperand8() - 2;
										handleCommand( GameData.getText( textIndex ));
										return false;
									}
								}
	
								break;
							}
	
							case 0xff:
								skipMarker();
								break;
	
							default:
							{
								System.err.println( "Debug-Info: Unknown command: 0x3f" + Integer.toHexString( opcode ) );
								break;
							}
	
						}
	
						break;
					}
	
					// Unknown top-level opcodes are skipped with no operand bytes consumed.
					default:
						break;
				}
			}
		}
		catch ( Exception exc )
		{
			// Any exception stops the game and reports the thread as ended; updateAll sees running
			// false and returns.
			exc.printStackTrace();
			GameScreen.running = false;
			return true;
		}
	}
	
	
	/**
	 * Jumps to the 24-bit target when the key is held and consumes the press; a negative key index
	 * jumps when that key is not held. nextPc takes the target whether or not the jump happens.
	 */
	private void jumpIfPressed( boolean flag )
	{
		scratchA = readOperand8();
		nextPc = readOperand24();

		if ( scratchA < 0 )
		{
			if ( GameScreen.heldKeys[ -scratchA ] == 0 )
			{
				pc = nextPc;
			}
		}
		else if ( GameScreen.heldKeys[ scratchA ] != 0 )
		{
			pc = nextPc;
			GameScreen.heldKeys[ scratchA ] = 0;
		}
	}


	/**
	 * Jumps when the key has a release stamp and consumes it; a negative index jumps when there is
	 * no stamp or the stamp is later than the current frame.
	 */
	private void jumpIfReleased( boolean flag )
	{
		scratchA = readOperand8();
		nextPc = readOperand24();

		if ( scratchA < 0 )
		{
			if ( GameScreen.releasedKeys[ -scratchA ] == 0 || GameScreen.releasedKeys[ -scratchA ] > GameScreen.frameCounter )
			{
				pc = nextPc;
			}
		}
		else if ( GameScreen.releasedKeys[ scratchA ] != 0 )
		{
			pc = nextPc;
			GameScreen.releasedKeys[ scratchA ] = 0;
		}
	}


	/**
	 * Jumps when the key state is 1, or 0 for a negative index.
	 */
	private void jumpIfDown( boolean flag )
	{
		scratchA = readOperand8();
		nextPc = readOperand24();
		
		scratchB = 1;
		
		if ( scratchA < 0 )
		{
			scratchB = 0;
			scratchA = -scratchA;
		}
		
		if ( GameScreen.keyState[ scratchA ] == scratchB )
		{
			pc = nextPc;
		}
	}

	
	/**
	 * Reads fill flag, width, height and alignment; sizes convert from script units to pixels with
	 * a floor of 1 for a positive size. Example with 16-pixel cells: width 2 gives (2 * 16 << 1)
	 * >> 7 = 0, which becomes 1. Nothing is drawn when either size is zero or less.
	 */
	private void drawShapeCommand()
	{
		scratchA = readOperand16();
		scratchD = readOperand16();
		scratchC = tileToFixedX( scratchD ) >> 7;
		scratchB = ( ( scratchC == 0 && scratchD > 0 ) ? 1 : scratchC );
		scratchD = readOperand16();
		scratchC = tileToFixedY( scratchD ) >> 7;
		scratchC = ( ( scratchC == 0 && scratchD > 0 ) ? 1 : scratchC );
		scratchD = readOperand16();
		scratchE = readOperand16();
		
		if ( scratchA == 0 )
		{
			scratchA = 7;
		}
		else
		{
			scratchA = 6;
		}

		if ( scratchC > 0 && scratchB > 0 )
		{
			drawShape( (short)scratchA, (short)scratchB, (short)scratchC, (short)scratchD, (short)scratchE );
		}
	}


	/**
	 * Places the thread from script units and clears the frame: 96 units with 16-pixel cells give
	 * fixed 3072, posX 24, tileX 1, subX 8.
	 */
	private void setPositionFromTiles()
	{
		frame = -1;
		fixedX = tileToFixedX( readOperand16() );
		fixedY = tileToFixedY( readOperand16() );
		posX = (short)( fixedX >> 7 );
		posY = (short)( fixedY >> 7 );
		tileX = (short)( posX / cellsW );
		tileY = (short)( posY / cellsH );
		subX = (short)( posX - tileX * cellsW );
		subY = (short)( posY - tileY * cellsH );
	}

	
	/**
	 * Picks a cell grid and offset: 1, 2 and 3 split the screen into 8, 16 and 15 cells per side
	 * and centre the leftover, e.g. width 180 in mode 1 gives cells of 22 and offsetX 2; 4 to 6
	 * keep map-sized tiles centred horizontally. Any screen-space layout also disables culling.
	 */
	private void setLayoutMode()
	{
		layoutMode = (byte)readOperand8();
		
		if ( layoutMode != 0 )
		{
			animState = -1;
		}
		
		switch ( layoutMode )
		{
			case 0:
				cellWidth = (short)tileWidth;
				cellHeight = (short)tileHeight;
				offsetX = 0;
				offsetY = 0;
				break;
			
			case 1:
				cellWidth = (short)( screenWidth >> 3 );
				cellHeight = (short)( screenHeight >> 3 );
				offsetX = (short)( screenWidth - ( cellWidth << 3 ) >> 1 );
				offsetY = (short)( screenHeight - ( cellHeight << 3 ) >> 1 );
				break;
			
			case 2:
				cellWidth = (short)( screenWidth >> 4 );
				cellHeight = (short)( screenHeight >> 4 );
				offsetX = (short)( screenWidth - ( cellWidth << 4 ) >> 1 );
				offsetY = (short)( screenHeight - ( cellHeight << 4 ) >> 1 );
				break;
	
			case 3:
				cellWidth = (short)( screenWidth / 15 );
				cellHeight = (short)( screenHeight / 15 );
				offsetX = (short)( screenWidth - ( cellWidth * 15 ) >> 1 );
				offsetY = (short)( screenHeight - ( cellHeight * 15 ) >> 1 );
				break;
	
			case 4:
				cellWidth = (short)tileWidth;
				cellHeight = (short)tileHeight;
				offsetX = (short)( screenWidth - tileWidth >> 1 );
				offsetY = (short)( -tileHeight >> 1 );
				break;
	
			case 5:
				cellWidth = (short)tileWidth;
				cellHeight = (short)tileHeight;
				offsetX = (short)( screenWidth - tileWidth >> 1 );
				offsetY = (short)( screenHeight - tileHeight >> 1 );
				break;
	
			case 6:
				cellWidth = (short)tileWidth;
				cellHeight = (short)tileHeight;
				offsetX = (short)( screenWidth - tileWidth >> 1 );
				offsetY = (short)( screenHeight - ( tileHeight >> 1 ) );
				break;
			
			default:
				break;
		}
		
		// cellsW/cellsH follow the new cell size so later clear-cell and tile opcodes use it.
		cellsW = cellWidth;
		cellsH = cellHeight;
	}


	private void drawAtPosition()
	{
		drawAt( posX, posY );
	}

	/**
	 * Sub-op 0 saves, 1 loads, both leaving 1 or 0 in cmpResult; 2 replaces saveBuffer with a
	 * zeroed buffer of the given size.
	 */
	private void handleSaveOp()
	{
		scratchE = script[ pc++ ];
		opcode = ( opcode << 8 ) | scratchE;
		
		switch ( scratchE )
		{
			case 0:
				cmpResult = saveData( "" ) ? 1 : 0;
				break;
	
			case 1:
				cmpResult = loadData( "" ) ? 1 : 0;
				break;
			
			case 2:
				saveSize = readOperand8();
				saveBuffer = new byte[ saveSize ];
				break;
		}
	}

	/**
	 * Sub-op 0 reads globalValues at an index into a variable; 1 writes a value at an index.
	 */
	private void handleArrayOp()
	{
		scratchE = script[ pc++ ];
		opcode = ( opcode << 8 ) | scratchE;
		
		switch ( scratchE )
		{
			case 0:
			{
				scratchA = script[ pc++ ];
				scratchB = readOperand8();
				storeValue( scratchA, GameData.globalValues[ scratchB ] );
				break;
			}
			
			case 1:
			{
				scratchA = readOperand8();
				scratchB = readOperand8();
				GameData.globalValues[ scratchB ] = scratchA;
				break;
			}
		}
	}

	
	/**
	 * Stores the view's top-left corner in script units: the camera position less the layout
	 * offset in layout 0, only the negated offset otherwise.
	 */
	private void computeScreenPos()
	{
		scratchA = script[ pc++ ];
		scratchB = script[ pc++ ];
		
		int x = 0;
		int y = 0;
		
		if ( layoutMode == 0 )
		{
			x += cameraX;
			y += cameraY;
		}

		x -= offsetX;
		y -= offsetY;
		storeValue( scratchA, fixedToTileX( x << 7 ) );
		storeValue( scratchB, fixedToTileY( y << 7 ) );
	}
	
	
	/**
	 * Sets the view from four margins and derives the tile buffer, scroll limits and camera.
	 * Example: viewWidth 170 with 16-pixel tiles is not a multiple, so the aligned width is 186,
	 * giving 11 view tiles and a 12-tile buffer. Scroll limits are half the view in fixed point,
	 * and the camera is clamped only at 0.
	 */
	private void configureViewport( boolean bm )
	{
		marginLeft = (short)readOperand8();
		marginTop = (short)readOperand8();
		marginRight = (short)readOperand8();
		marginBottom = (short)readOperand8();
		viewWidth = screenWidth - marginLeft - marginRight;
		viewHeight = screenHeight - marginTop - marginBottom;

		if ( viewWidth % tileWidth == 0 )
		{
			alignedViewWidth = viewWidth;
		}
		else
		{
			alignedViewWidth = viewWidth + tileWidth;
		}

		if ( viewHeight % tileHeight == 0 )
		{
			alignedViewHeight = viewHeight;
		}
		else
		{
			alignedViewHeight = viewHeight + tileHeight;
		}

		scrollMinX = viewWidth << 6;
		scrollMaxX = ( mapPixelWidth << 7 ) - scrollMinX;
		scrollMinY = viewHeight << 6;
		scrollMaxY = ( mapPixelHeight << 7 ) - scrollMinY;
		viewTilesX = alignedViewWidth / tileWidth;
		viewTilesY = alignedViewHeight / tileHeight;
		bufferTilesX = viewTilesX + 1;
		bufferTilesY = viewTilesY + 1;
		bufferWidth = bufferTilesX * tileWidth;
		bufferHeight = bufferTilesY * tileHeight;
		halfViewWidth = viewWidth >> 1;
		halfViewHeight = viewHeight >> 1;
		halfViewWidthFixed = halfViewWidth << 7;
		halfViewHeightFixed = halfViewHeight << 7;
		cameraX = ( centerX - halfViewWidthFixed ) >> 7;
		cameraY = ( centerY - halfViewHeightFixed ) >> 7;

		if ( cameraX < 0 )
		{
			cameraX = 0;
		}

		if ( cameraY < 0 )
		{
			cameraY = 0;
		}

		GameData.resizeViewport();
		GameData.redrawMap();
	}


	/**
	 * Sub-ops 0x07 and 0x0f set cmpResult to 1 when a record or resource with the given name
	 * exists; 0x0b fills a mode-13 shape in raw pixels; 0x0c stores a text slot's pixel size; 0x2e
	 * zeroes two variables.
	 */
	private boolean handleResourceOp()
	{
		int op = script[ pc++ ] & 0xff;
		opcode = ( opcode << 8 ) | op;
	
		switch ( op )
		{
			case 0x07:
			case 0x0f:
			{
				String filename;
				
				if ( op == 0x07 )
				{
					filename = readString();
				}
				else
				{
					scratchA = readOperand8() - 2;
					filename = GameData.getText( scratchA );
				}
				
				cmpResult = 0;
				
				if ( RecordStore.recordExists( filename ) || GameData.openResource( filename ) != null )
				{
					cmpResult = 1;
				}
	
				break;
			}
			
			case 0x0b:
			{
				scratchA = 13;
				scratchB = readOperand16();
				scratchC = readOperand16();
				scratchD = readOperand16();
				scratchE = readOperand16();
				drawShape( (short)scratchA, (short)scratchB, (short)scratchC, (short)scratchD, (short)scratchE );
				break;
			}
	
			case 0x0c:
				scratchA = readOperand8() - 2;
				scratchB = script[ pc++ ];
				scratchC = script[ pc++ ];
				storeValue( scratchB, GameData.textWidth( scratchA ) );
				storeValue( scratchC, GameData.textHeight( scratchA ) );
				break;
			
			case 0x2e:
				scratchA = script[ pc++ ];
				scratchB = script[ pc++ ];
				storeValue( scratchA, 0 );
				storeValue( scratchB, 0 );
				break;
		}
	
		return true;
	}


	/**
	 * Sub-op 0 plays a sound when enabled, creating the player on first use; 2 sets the volume
	 * clamped to 0..100; 3 stores the loop count and maps 0 or 1 to a single play and any other
	 * value to -1; 4 with 0 stops all sounds and disables sound, otherwise enables it.
	 */
	private void handleAudioOp()
	{
		scratchE = script[ pc++ ] & 0xff;
		opcode = ( opcode << 8 ) | scratchE;
		
		switch ( scratchE )
		{
			case 0x00:
				scratchA = readOperand8();
				
				if ( !CGame.soundEnabled )
				{
					return;
				}
				
				if ( CGame.soundPlayer == null )
				{
					CGame.createPlayer();
				}
				
				CGame.soundPlayer.playSound( scratchA );
				break;
			
			case 0x02:
			{
				scratchA = readOperand8();
				
				if ( scratchA < 0 )
				{
					scratchA = 0;
				}
				
				if ( scratchA > 100 )
				{
					scratchA = 100;
				}
				
				SoundPlayer.setVolume( scratchA );
				break;
			}
	
			case 0x03:
				scratchA = readOperand8();
				GameData.soundLoopCount = scratchA;
				
				if ( CGame.soundPlayer == null )
				{
					break;
				}
				
				if ( scratchA == 0 )
				{
					scratchA = 1;
				}
				
				if ( scratchA != 1 )
				{
					scratchA = -1;
				}
				
				SoundPlayer.setLoopCount( scratchA );
				break;
	
			case 0x04:
				scratchA = readOperand8();
				
				if ( scratchA == 0 )
				{
					if ( CGame.soundPlayer != null )
					{
						CGame.soundPlayer.stopAll();
					}
					
					CGame.soundEnabled = false;
					break;
				}
	
				CGame.soundEnabled = true;
				break;
		
			default:
				return;
		}
	}


	private void handleTimeOp()
	{
		scratchE = script[ pc++ ] & 0xff;
		opcode = ( opcode << 8 ) | scratchE;
		
		switch ( scratchE )
		{
			// Milliseconds since the game started, masked to a non-negative int.
			case 0x00:
				cmpResult = (int)( System.currentTimeMillis() - GameScreen.startTime & 0x7fffffffL );
				break;
			
			case 0x01:
			{
				// Minutes since the start of the given year; a literal 8-bit operand cannot reach
				// 1970, so the year must come from a variable. Example: 2000 gives 30 years, of
				// which 30 / 4 = 7 are counted as leap years.
				scratchA = readOperand8();
				
				if ( scratchA < 1970 )
				{
					cmpResult = 0;
					break;
				}
				
				int years = scratchA - 1970;
				long leapYears = years / 4 - ( years + 65 ) / 127 + years / 400;
				long yearStart = 86400L * ( ( 366L * leapYears ) + ( 365L * ( years - leapYears ) ) );
				cmpResult = (int)( ( ( System.currentTimeMillis() / 1000L ) - yearStart ) / 60L );
				break;
			}
	
			case 0x02:
				// Splits a time in seconds into day, month, year, hour, minute and second text
				// slots using the default time zone; every field but the year is padded to two
				// digits, and a negative time writes nothing.
				long millis = readOperand32() * 1000L;
				scratchB = readOperand8() - 2; 	// day
				scratchC = readOperand8() - 2; 	// month
				scratchD = readOperand8() - 2; 	// year
				scratchE = readOperand8() - 2; 	// hour
				scratchF = readOperand8() - 2; 	// min
				scratchG = readOperand8() - 2; 	// sec
				
				if ( millis >= 0L )
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime( new Date( millis ));
					int day = cal.get( Calendar.DAY_OF_MONTH );
					String s = ( day < 10 ) ? "0" + day : Integer.toString( day );
					GameData.setText( scratchB, s );
					s = Integer.toString( cal.get( Calendar.MONTH ) + 1 );
					s = ( ( s.length() < 2 ) ? "0" + s : s );
					GameData.setText( scratchC, s );
					s = Integer.toString( cal.get( Calendar.YEAR ) );
					GameData.setText( scratchD, s );
					s = Integer.toString( cal.get( Calendar.HOUR_OF_DAY ) );
					s = ( ( s.length() < 2 ) ? "0" + s : s );
					GameData.setText( scratchE, s );
					s = Integer.toString( cal.get( Calendar.MINUTE ) );
					s = ( ( s.length() < 2 ) ? "0" + s : s );
					GameData.setText( scratchF, s );
					s = Integer.toString( cal.get( Calendar.SECOND ) );
					s = ( ( s.length() < 2 ) ? "0" + s : s );
					GameData.setText( scratchG, s );
				}
				
				break;
			
			case 0x03:
				scratchA = readOperand8() - 2;
				// Copies the platform locale property into a text slot.
				String language = System.getProperty( "microedition.locale" );
				GameData.setText( scratchA, language );
				break;
		}
	}
	
	
	/**
	 * Leaves a drawn-only copy of the given frame on the given layer at the current position,
	 * reusing the first free object slot or appending one, and gives up when maxObjects is
	 * reached. selfIndex then holds the object's negative id, which 0x3f 0x24 can store.
	 */
	private void spawnObject()
	{
		scratchA = readOperand8();
		scratchB = readOperand8();
		scratchC = -1;
		setFrame( (short)scratchA );

		for ( int i = 0; i < objectCount; i++ )
		{
			if ( objects[ i ] == null )
			{
				scratchC = i;
				break;
			}
		}

		if ( scratchC == -1 )
		{
			if ( objectCount >= maxObjects )
			{
				return;
			}

			scratchC = objectCount;
			// A placeholder keeps the new list position inert until registerActive appends the
			// real id.
			activeIds[ objectCount + threadCount ] = -9999;
			objectCount++;
			
		}

		objects[ scratchC ] = new SpriteData( boxLeft, boxRight, boxTop, boxBottom, posX, posY, frame, ( scratchB << 16 ) );
		objects[ scratchC ].size = drawSize;
		objects[ scratchC ].transform = 0;
		registerActive( -1 - scratchC );
		selfIndex = (short)( -1 - scratchC );
	}
	

	private void loadImage()
	{
		scratchA = imageIndex;
		
		String filename = "";
		
		scratchE = (short)( script[ pc++ ] & 0xff );
		
		switch ( scratchE )
		{
			// Sub-op 0 takes the name inline and falls through to sub-op 1, which takes it from a
			// text slot; the check stops the fall-through from replacing the inline name.
			// cmpResult reports whether the image loaded.
			case 0x00:
				filename = "/" + readString();
			
			case 0x01:
			{
				if ( scratchE == 0x01 )
				{
					scratchB = readOperand8() - 2;
					filename = "/" + GameData.getText( scratchB );
				}
				
				images[ scratchA ] = null;
				images[ scratchA ] = createImage( filename, null );
				cmpResult = ( images[ scratchA ] != null ) ? 1 : 0;
				break;
			}
		}
	}


	/**
	 * Sub-op 0 empties the selected image slot.
	 */
	private void releaseImage()
	{
		switch ( script[ pc++ ] & 0xff )
		{
			case 0x00:
				scratchA = imageIndex;
				images[ scratchA ] = null;
				break;
		}
	}
	

	/**
	 * Parses a text slot as an integer; failure stores 0 and sets cmpResult to 0.
	 */
	private void handleParseInt()
	{
		switch ( script[ pc++ ] & 0xff )
		{
			case 0x01:
			{
				scratchA = readOperand8() - 2;
				scratchB = script[ pc++ ];
				int i = 0;
				
				try
				{
					i = Integer.parseInt( GameData.getText( scratchA ) );
					cmpResult = 1;
				}
				catch ( Exception nfe )
				{
					cmpResult = 0;
				}
				
				storeValue( scratchB, i );
				break;
			}
		}
	}


		
	/**
	 * Passes four operands to textOperation and keeps its result in cmpResult.
	 */
	private void handleTextOp()
	{
		switch ( script[ pc++ ] & 0xff )
		{
			case 0x01:
				cmpResult = GameData.textOperation( readOperand8(), readOperand8() - 2, readOperand8() - 2, readOperand8() );
		    	break;
		}
	}


	/**
	 * Consumes one operand byte and does nothing else.
	 */
	private void skipPad()
	{
		pc++;
	}


	/**
	 * Reads a sub-opcode into opcode and does nothing else.
	 */
	private void handleExtendedOp()
	{
		scratchE = script[ pc++ ] & 0xff;
		opcode = ( opcode << 8 ) | scratchE;
	}
	
	
	private void skipFlag()
	{
		pc++;
	}


	// Scans the map from the given cell for the next tile within a value range.
	private void searchTileRange()
	{
		scratchA = script[ pc++ ];
		scratchB = script[ pc++ ];
		scratchC = script[ pc++ ];
		scratchD = readOperand8();
		scratchE = readOperand8();
		int order = readOperand8();
		// Order 0 scans row by row, any other value column by column; the start cell is excluded,
		// and a negative start makes the scan begin at the first cell of that row or column.
		boolean byRows = ( order == 0 );
		int xi = resolveOperand( scratchA );
		int yi = resolveOperand( scratchB );
	
		if ( byRows )
		{
			if ( yi < 0 )
			{
				yi = 0;
			}
			
			if ( xi < 0 )
			{
				xi = -1;
			}
		}
		else
		{
			if ( xi < 0 )
			{
				xi = 0;
			}
			
			if ( yi < 0 )
			{
				yi = -1;
			}
		}
	
		cmpResult = 0;
	
		for ( ; ; )
		{	
			// Example in row order with mapWidth 10: from (9, 2) the next cell checked is (0, 3).
			if ( byRows )
			{
				xi = xi + 1;
	
				if ( xi >= mapWidth )
				{
					xi = 0;
					yi = yi + 1;
					
					if ( yi >= mapHeight )
					{
						break;
					}
				}
			}
			else
			{
				yi = yi + 1;
	
				if ( yi >= mapHeight )
				{
					yi = 0;
					xi = xi + 1;
					
					if ( xi >= mapWidth )
					{
						break;
					}
				}
			}
			
			int ofs;
			
			// Stops at the end of the map or on an offset outside the map data.
			if ( ( ofs = xi + yi * mapWidth ) >= mapSize || ofs < 0 )
			{
				break;
			}
			
			byte tile = mapData[ ofs ];
			
			// Tiles are signed bytes compared against the inclusive range; a hit stores the tile
			// and sets cmpResult to 1.
			if ( tile >= scratchD && tile <= scratchE )
			{
				cmpResult = 1;
				storeValue( scratchC, tile );
				break;
			}
		}
		
		// The reached cell is written back, so calling again with the same variables continues
		// after the last hit.
		storeValue( scratchA, xi );
		storeValue( scratchB, yi );
	}
	
	
	/**
	 * Sub-op 0 requests close; 1 shows a message at the thread's screen position when on screen,
	 * or the screen centre otherwise; 2 queues an event with three values.
	 */
	private void handleMessageOp()
	{
		int e = script[ pc++ ] & 0xff;
		
		switch ( e )
		{			
			case 0x00:
				GameData.closeRequested = true;
				break;
			
			case 0x01:
				messageActive = true;
				messageText = readString();
				messageType = readOperand8();
				messageColor = readOperand8();
				messageDelay = readOperand8();
				scratchA = readOperand8();
				messageModal = ( scratchA != 0 );
				
				if ( isOnScreen() )
				{
	   				messageX = screenX;
	   				messageY = screenY;
	   				break;
				}
				
				messageX = screenWidth >> 1;
				messageY = screenHeight >> 1;
				break;
			
			case 0x02:
				eventPending = true;
				eventType = ( short )readOperand8();
				eventArg = ( short )readOperand8();
				eventValue = ( short )readOperand8();
				break;	
		}
	}
	
	private void skipMarker()
	{
		pc++;
	}
	
}
