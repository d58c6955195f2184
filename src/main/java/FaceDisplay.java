/*
 * Animates a face built from stacked sprite layers and shows paged, word-wrapped dialogue beneath
 * it. Timed face codes wait in a ten-entry ring queue that showText, showPrompt, playSequence and
 * playRandomAlert fill, and update pops one entry each time frameTimer runs out, refilling the
 * queue when it is empty. render then draws background, face, balloon, mood banner, dialogue frame
 * and prompt, each guarded by GameMIDlet's static dirty flags, which drawFace also raises by
 * comparing the current layer codes with static copies of the last ones drawn. A list of up to
 * eight distinct codes, filled by pushRandomFace, adds extra layers over the face.
 */
import javax.microedition.lcdui.Graphics;

public final class FaceDisplay {
	/**
	 * Milliseconds left before the next dialogue page; it is not reset after the last page, so it
	 * stays at or below zero from then on.
	 */
	private  int    textTimer;
        private  byte[] textBytes;
        private  int    textX;
        private  int    textWidth;
        private  int    textHeight;
        private  int    faceIndex,frameTimer;
        private  int    lineCount;
        private  int    pageCount;
        private  int    pageIndex;
        private  boolean textActive = false;
        private final GameMIDlet midlet;
        /**
         * 26 faces of four layer-code bytes each (104 bytes); drawFace reads the four bytes
         * starting at faceIndex*4.
         */
        public  byte[] faces;
        private static final int TEXT_WAIT_MS=750;
        private static final int CHAR_H=8;
        private static final int CHAR_W=6;
        private static final int LINE_Y=1;
        private byte[] recentFaces;
        /**
         * Static, so the count is shared by every instance while recentFaces belongs to each
         * instance.
         */
        public static int recentCount;
        private byte[] queueFaces;
        private int[] queueDurations;
        /**
         * Ring-buffer state: queueTail points at the last written slot, so an empty queue has its
         * tail one slot behind its head.
         */
        private byte queueHead,queueTail,queueSize;
        public int mood;
        private static final int MOOD_NORMAL=0;
        private int promptTimer,promptFace;
        public int sequenceMode;
        private boolean promptShown;
        public boolean pendingReset = false;
        public static boolean skipNextSound = false;
        public static int promptOffsetY = 0;
        /**
         * Static copies of the last drawn x and layer codes; -1 matches no byte of faces, so the
         * first drawFace call flags every layer.
         */
        public static int lastDrawX = -1;
        public static int lastFaceA = -1;
        public static int lastFaceB = -1;
        public static int lastFaceC = -1;
        public static int lastFaceD = -1;

	public FaceDisplay(GameMIDlet midlet) {
                shake = 0;
                this.midlet = midlet;
                faces=new byte[104];
                midlet.resourceLoader.readResource("/faces.bin", faces, 104);
		faceIndex=-1;
                recentFaces=new byte[8];
                recentCount=0;
                mood=MOOD_NORMAL;
                queueFaces=new byte[QUEUE_SIZE];
                queueDurations=new int[QUEUE_SIZE];
                sequenceMode=0;
                // resetQueue leaves the queue empty and sets faceIndex to 0, so the first update
                // call refills it at once with a random alert.
                resetQueue();

	}

        private int shake;

        public final void drawFace(Graphics g,int index,int x,int y,int offsetY) {
            // the insult layer is drawn at the unshaken position
            int originalX=x;
            // From here index is the offset of the face's first layer code, e.g. face 24 starts at
            // 96; the overlay checks at the end compare against these offsets.
            index*=4;
            if ( mood == 5 ) y -= 8;

            // Shake jitters x by shake/10 each call, alternating sign: from 20 the next values are
            // 19 (x-1), 18 (x+1) and so on down to 10, after which shake/10 is 0 and the face
            // stops moving.
            if ( shake > 0 ) {
                shake--;
                if ( (shake & 1 ) == 0 ) x += shake / 10;
                else                     x -= shake / 10;
            }

            // Any change of horizontal position, shake included, forces a redraw.
            if ( x != lastDrawX ) {
                 GameMIDlet.markDirty();
                 lastDrawX = x;
            }
            
            // each face is 4 layer codes; only changed layers are flagged for redraw
            if ( lastFaceD != faces[index] ) {
                lastFaceD = faces[index];
                 GameMIDlet.dirtyPlay = true;
            }

            if ( lastFaceA != faces[index+1] ) {
                lastFaceA = faces[index+1];
                 GameMIDlet.dirtyBar = true;
            }
            
            if ( lastFaceB != faces[index+2] ) {
                lastFaceB = faces[index+2];
                 GameMIDlet.dirtyOptions = true;
            }
            
            if ( lastFaceC != faces[index+3] ) {
                lastFaceC = faces[index+3];
                 GameMIDlet.dirtyScore = true;
            }

            boolean nohud = false;            
            // The HUD counts as hidden for mood 1, and for mood 2 only while GameController.state
            // is 1.
            if ((mood == 2 && GameController.state == 1) || mood == 1 )
                nohud = true;

            // A change in the fourth layer code escalates to a full redraw through dirtyInsult
            // unless the HUD is hidden.
            if (GameMIDlet.dirtyScore && !nohud)
                GameMIDlet.dirtyInsult = true;

            // Frame 65 is drawn first below, so every layer and the recent list must be repainted
            // over it.
            if (GameMIDlet.dirtyInsult) {
                GameMIDlet.dirtyPlay=true;
                GameMIDlet.dirtyBar=true;
                GameMIDlet.dirtyOptions=true;
                GameMIDlet.dirtyScore=true;
                GameMIDlet.dirtyFrame=true;
            }
            

            if (GameMIDlet.dirtyOptions) GameMIDlet.markHudDirty();
            // A changed fourth layer also repaints layer 0 and the HUD.
            if (GameMIDlet.dirtyScore)
            {
                GameMIDlet.markHudDirty();
                GameMIDlet.dirtyPlay = true;
            }
            
            // These flags are set after the dirtyScore check above, so this path neither marks the
            // HUD nor forces layer 0.
            if ( GameMIDlet.dirtyHelp ) {
                GameMIDlet.dirtyBar   = true;
                GameMIDlet.dirtyOptions = true;
                GameMIDlet.dirtyScore  = true;
                GameMIDlet.dirtyFrame  = true;
            }



            // dirtyCursor makes render repaint the mood banner over this frame.
            if ( GameMIDlet.dirtyInsult ) {
                GameMIDlet.dirtyCursor  = true;
                midlet.sprites.drawFrameClipped(g,originalX,y,65);
            }

            if ( GameMIDlet.dirtyHelp ) {
                 midlet.sprites.drawFrameClipped(g,x,y,10);
            }

            // Each layer frame is a base index plus its layer code: 0, 1, 25 and 11 for the four
            // bytes, so a third byte of 3 draws frame 28.
            if ( GameMIDlet.dirtyPlay )
               midlet.sprites.drawFrameClipped(g,x,y,0+faces[index]);
            
            if ( GameMIDlet.dirtyBar   )
                midlet.sprites.drawFrameClipped(g,x,y,1+faces[index+1]);

            if ( GameMIDlet.dirtyOptions )
                midlet.sprites.drawFrameClipped(g,x,y,25+faces[index+2]);
            
            if ( GameMIDlet.dirtyScore  )
                midlet.sprites.drawFrameClipped(g,x,y,11+faces[index+3]);

            // dirtyEnd is a one-shot request; each recent code adds frame 66 plus that code on
            // top.
            if ( GameMIDlet.dirtyFrame || GameMIDlet.dirtyEnd ) {
                 GameMIDlet.dirtyEnd = false;

                 for (int i = 0 ; i < recentCount; i++ )
                    midlet.sprites.drawFrameClipped(g,x,y,66+recentFaces[i]);
             }
             
            // Faces 23 and 25 get overlay 86 and face 24 gets overlay 87 on every call, whatever
            // the dirty flags say.
            if (index==23*4||index==25*4)
                midlet.sprites.drawFrameClipped(g,x,y,86);
            if (index==24*4)
                midlet.sprites.drawFrameClipped(g,x,y,87);


	}

        /*============ TEXT DISPLAYING ============*/

	public final void showText(byte[] text,int speed,int i1) {
		int l;
		// Width is rounded down to a multiple of 8 after a 4-pixel margin each side: a 128-pixel
		// screen gives 120 and textX 4, while 176 gives 168, capped to 156 with textX 10.
		textWidth=(GameMIDlet.screenWidth-8)/8*8;
                if (textWidth>156) { textWidth=156; }; // max width of dialogue plate (26 chars)
		textX=(GameMIDlet.screenWidth-textWidth)/2;
		textHeight=40;
                // Clears pending faces so the talking frames queued by update start at once.
                resetQueue();

                // text must hold a zero byte; without one this scan runs past the array and
                // throws.
                for (l=0;text[l]!=0;l++) {};
                textBytes=new byte[l+1];
                for (int i=0;i<l+1;i++)
                {
                    // copy the zero-terminated text, upper-cased
                    textBytes[i]=text[i];
                    if ( textBytes[i] >= 'a' && textBytes[i] <= 'z' ) textBytes[i]-=32;
                }
                // lineCount starts at 3 and each wrap adds one; render sizes the dialogue frame
                // from it.
                lineCount=3;
                int len=0,i=-1;
                pageCount=1;
                // Scans to each space or terminator; len counts characters since the last wrap,
                // including the boundary character itself.
                do {
                    i++;len++;
                    if (textBytes[i+0]==' '|| textBytes[i+0]==0 )
                    {
                        // With CHAR_W 6 and width 156 a wrap happens once len reaches 26, because
                        // (26+1)*6 = 162 exceeds 156.
                        if ((len+1)*CHAR_W>textWidth) {
                            // word-wrap: break the line at the previous space
                            len=0;
                            // Walks back to the space before the current word and marks it as a
                            // line break; scanning resumes after it with len 0, so the current
                            // word is counted again on the new line.
                            do { i--; } while (textBytes[i]!=' ');
                            textBytes[i]=0x25; //'%' == new line transformation
                            
                            lineCount++;
                        }
                        else
                        {
                          // Each space or terminator that still fits on its line adds a page step;
                          // update advances pageIndex up to pageCount-1.
                          pageCount++;
                        }
                    }
                }while(textBytes[i]!=0);
                pageIndex=0;
                textTimer=0;
                textActive=true;
                // textTimer is 0, so this call drops it to -1 and, when pageCount is at least 2,
                // moves pageIndex straight to 1 and queues the talking frames.
                update(1);
	}

	public final void update(long delta) {
		byte[] choices1={0x10,0x11,0x12};
		int l,i;
                // The prompt is shown while promptTimer is between 0 and 2500, so this countdown
                // controls when it appears.
                if (promptTimer>0)
                    promptTimer-=delta;

		if (textActive) {
			textTimer-=delta;
			if (textTimer<=0) {
				if (pageIndex<pageCount-1) {
                                        // skipNextSound silences one page turn only and clears
                                        // itself.
                                        if (skipNextSound)
                                        {
                                            skipNextSound = false;
                                        }
                                        else
                                            midlet.soundManager.playWithDefaults(2,"",1,1);
					pageIndex++;
                                        GameMIDlet.dirtyMenu = true;
					textTimer=TEXT_WAIT_MS;
					// l holds what is left of the 750 ms page time after the talking frames: 750 -
					// 3*100 = 450 ms for the closing face 1.
					l=textTimer;
					byte[] lastChoices;
					lastChoices=new byte[choices1.length];
					byte lastChoice=0;
					// three random talking frames, never the same one twice in a row
					for (int c=0;c<3;c++) {
						int elements=0;
						for (i=0;i<choices1.length;i++) {
							// lastChoice starts at 0, which matches none of 0x10 to 0x12, so the
							// first pick is from all three and later picks from the other two.
							if (lastChoice!=choices1[i]) {
                                                            lastChoices[elements++]=choices1[i];
							}
						}
						lastChoice=lastChoices[GameMIDlet.randomInt(elements)];
						// The queue holds ten entries, so any of these that find it full are
						// dropped.
						enqueueFace(lastChoice,100);
						l-=100;
					}

					enqueueFace(1,l);
				}
			}
		}
                // A pending reset empties the queue and skips the frame step for this tick.
                if (pendingReset) {
                    resetQueue();
                    pendingReset=false;
                    return;
                }
		frameTimer-=delta;
		// Advances only once the current entry's time has run out, so each face lasts its duration
		// plus up to one tick.
		if (frameTimer<0) {
			if (queueSize==0) {
				// No queued timeline entries. For ordinary moods, play an
				// alert burst; for reaction moods, run the selected sequence.
				if (mood==MOOD_REACTIONS && sequenceMode!=0) {
                                    // frameTimer is left negative, so the next update pops the
                                    // newly queued entry at once.
                                    playSequence();
				} else {
					// Face 0 is held 250 ms before the queued alert entries start.
					faceIndex=0;
                                        frameTimer=250;
                                        playRandomAlert();
				}
			} else {
                                // Pops from queueHead and wraps it at QUEUE_SIZE, the counterpart
                                // of enqueueFace's tail wrap.
                                queueSize--;
                                faceIndex=queueFaces[queueHead];
                                frameTimer=queueDurations[queueHead];
                                queueHead++;
                                if (queueHead==QUEUE_SIZE)
                                    queueHead=0;
			}
		}
	}

	private static final int QUEUE_SIZE=10;

	private static final int MOOD_REACTIONS=3;

        public final void playSequence() {
                // One roll of randomInt(32) picks between the short and the long variant in each
                // mode.
                final int r=GameMIDlet.randomInt(32);
                // Mode 0 and unknown modes queue nothing, so update calls this again on every tick
                // while the queue stays empty.
                switch(sequenceMode) {
                        case 0:
                        default:
                                return;
                        case 1:
                                if(r<3) { enqueueFace(0x0F,100);enqueueFace(0x0A,100); }
                                else                      { enqueueFace(0x0A,400);      }
                                return;
                        case 2:
                                if(r<2) { enqueueFace(0x0B,500);enqueueFace(0x0A,100); }
                                else                      { enqueueFace(0x0A,400);      }
                                return;
                        case 3:
                                if(r<5) { enqueueFace(0x0A,300);       }
                                else    { enqueueFace(0x0B,600);       }
                                return;
                        case 4:
                                if (r<4) { enqueueFace(0x0C,100);enqueueFace(0x0B,100);enqueueFace(0x0A,100);                     }
                                else     { enqueueFace(0x0B,600);                         }
                                return;
                        case 5:
                                if (r<2) { enqueueFace(0x0B,100);enqueueFace(0x0A,100);enqueueFace(0x0B,100); }
                                else     { enqueueFace(0x0C,600);                         }
                                return;
                        case 6:
                                // Mode 6 falls into mode 7 with the same roll: r below 3 queues
                                // 0x0D then 0x0C, 0x0B, 0x0C, four entries in all.
                                if (r<3) { enqueueFace(0x0D,300);                     }
                                else     { enqueueFace(0x0C,600);                             }
                                // falls through
                        case 7:
                                if (r<3) { enqueueFace(0x0C,100);enqueueFace(0x0B,100);enqueueFace(0x0C,100); }
                                else     { enqueueFace(0x0D,600);                             }
                                return;
                        case 8:
                                if(r<16) {
                                        enqueueFace(0x0C,100);enqueueFace(0x0B,100);
                                        enqueueFace(0x0C,100);enqueueFace(0x0D,1000);
                                } else {
                                        enqueueFace(0x0C,300);enqueueFace(0x0D,1000);
                                }
                                return;
                        case 9:
                                enqueueFace(14,900);
                                return;
                }
        }

	public final void render(Graphics g) {
		int x=GameMIDlet.screenWidth/2;
		int y=GameMIDlet.screenHeight/2;
                int offsetY,balloonTop;
                offsetY=4;
		if (faceIndex==-1) return;
                // The balloon is 4 text rows tall, 5 for mood 5 and 6 for mood 7; on a 208-pixel
                // screen mood 7 puts its top at 208 - 8*6 = 160.
                if (mood==5 || mood == 7 ) offsetY++;
                if ( mood == 7 ) offsetY++;
                offsetY=GameMIDlet.screenHeight-CHAR_H*offsetY;
                balloonTop=offsetY;

               // dirtyAll is a one-shot request for the tiled background above the balloon.
               if ( GameMIDlet.dirtyAll ) {
                    GameMIDlet.dirtyAll = false;
                    drawBackground(g,offsetY);
               }

		drawFace(g,faceIndex,GameMIDlet.screenWidth/2,GameMIDlet.screenHeight/2,offsetY);

                // The white fill uses the full screen height from balloonTop and relies on the
                // clip to cut it at the bottom.
                if ( GameMIDlet.dirtyList ) {

 		/* Bottom alert strip */
		
		g.setColor(0xFFFFFF);
		g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
		g.fillRect(0,balloonTop,GameMIDlet.screenWidth,GameMIDlet.screenHeight);

		/* Ruled lines of the speech balloon */
		g.setColor(0xddeeee);
		for (int lineY=balloonTop;lineY<GameMIDlet.screenHeight;lineY+=CHAR_H) {
			g.drawLine(0,lineY,GameMIDlet.screenWidth,lineY);
		}
                }
		offsetY=balloonTop;
		// Moods 3 and 6 get a two-row coloured band at the top of the balloon.
		if ((mood==3) || (mood==6)) {
                    offsetY=balloonTop;
			/* Strip lines at the top of balloon */
                        if ( GameMIDlet.dirtyList ) {
			g.setColor(0xb1f6b7);
			g.fillRect(0,offsetY,GameMIDlet.screenWidth,CHAR_H*2);
			g.setColor(0xffffff);
			g.drawLine(0,offsetY,GameMIDlet.screenWidth,offsetY);
			g.setColor(0x25cf35);
			g.drawLine(0,offsetY+CHAR_H*2,GameMIDlet.screenWidth,offsetY+CHAR_H*2);
                        }
		}

		// Places banner sprite 30's height directly above the balloon; every mood's banner uses
		// this same y.
		int bannerY=offsetY-midlet.sprites.getHeight(30);
                int textY;
                if ( GameMIDlet.dirtyCursor ) {
                    switch ( mood ) {
                        case MOOD_REACTIONS:
                            SpriteSheet.drawFrame(g,0,bannerY,34);
                            if (sequenceMode==9) {
                                x=GameMIDlet.screenWidth/2;
                                y=GameMIDlet.screenHeight/2;
                                // offsetY is reused as the loop counter here, after bannerY has
                                // been derived from it, drawing frames 82 to 85 over the face.
                                for (offsetY=0;offsetY<4;offsetY++)
                                    midlet.sprites.drawFrameClipped(g,x,y,82+offsetY);
                            }
                            break;
                        case 5:
                            SpriteSheet.drawFrame(g,0,bannerY,31);
                            break;
                        case 6:
                            SpriteSheet.drawFrame(g,0,bannerY,33);
                            break;
                        case 7:
                            SpriteSheet.drawFrame(g,0,bannerY,28);
                            break;
                        case 2:
                            SpriteSheet.drawFrame(g,0,bannerY,29);
                            break;
                        case 1:
                            SpriteSheet.drawFrame(g,0,bannerY,30);
                            break;
                        case 4:
                            SpriteSheet.drawFrame(g,0,bannerY,32);
                            break;
                        default:
                            break;
                    }
                }
                balloonTop=bannerY;

		int calcTextHeight;
		if (textActive) {
			x=textX;
                        y=0;
			calcTextHeight=CHAR_H*lineCount;
			textHeight=calcTextHeight;
                        // The frame starts one row lower than its height alone gives: with
                        // lineCount 3 on a 208-pixel screen textY is 208 - 24 + 8 = 192.
                        textY = GameMIDlet.screenHeight-calcTextHeight+CHAR_H;

			if ( GameMIDlet.dirtyList )
                        drawTextFrame(x,textY,textWidth,calcTextHeight,g);

                        if ( GameMIDlet.dirtyList || GameMIDlet.dirtyMenu) {

			// The text is inset half a character from the frame edge and redrawn on each page turn
			// through dirtyMenu.
			midlet.drawTextLine(textBytes,x+CHAR_W/2,textY+LINE_Y+CHAR_H/2,g,pageIndex );
                        }
		}
		// With showPrompt's 5000 ms timer the prompt appears after 2500 ms and stays until the
		// timer ends.
		if ((promptTimer>0)&&(promptTimer<2500)) {
			x=GameMIDlet.screenWidth/2;
			y=GameMIDlet.screenHeight/2+promptOffsetY;
			midlet.sprites.drawFrameClipped(g,x,y,74+promptFace);
                        // promptShown limits the sound reset, shake and new recent face to the
                        // first frame of each prompt.
                        if (!promptShown) {
                            GameMIDlet.selectedSound = 0;
                            shake = 20;
                            pushRandomFace();
                            promptShown=true;
                        }
		}

                midlet.setClipSize(0,GameMIDlet.screenHeight);
		return;
	}

	public final void pushRandomFace() {
		int counter = 0;
                // The reload flag is raised even when the list is already full.
                GameScreen.reloadPending = true;
		if (recentCount >= 8 ) {
                  return;
                }
		byte faceCode=0;
		// pick a face code that is not yet in the recent list
		while (counter==0) {
			faceCode=(byte)GameMIDlet.randomInt(8);
			counter=1;
			int i=0;
			while (i<recentCount) {
				if (recentFaces[i]==faceCode) {
					counter=0;
				}
				i++;
			}
		}
		recentFaces[recentCount]=faceCode;
		recentCount++;
		return;
	}



	public final void reset() {
       
		recentCount=0;
                GameMIDlet.markSomeDirty();
		return;
	}

	public final void removeOldestFace() {
                // Shifts the list left by one: [3,5,1] with count 3 becomes [5,1,1] with count 2,
                // the last slot left stale.
                for (int i=0;i<recentCount-1;i++) {
                    recentFaces[i]=recentFaces[i+1];
                }
                if ( recentCount > 0 ) recentCount--;
                GameMIDlet.markSomeDirty();
	}

	public final boolean isTextVisible() {
		// False once the current page's 750 ms have run out, even though textActive stays set
		// until stopText.
		if ((textActive) && (textTimer>0)) return true;
		return false;
	}

	public final void stopText() {
		textActive=false;
                GameMIDlet.markAllDirty();
	}

	public final void showPrompt(int mode) {
		promptFace=mode;
		promptTimer=5000;
		resetQueue();
		// Face 3 is held for the prompt's full 5000 ms.
		enqueueFace(3,5000);
                promptShown = false;
	}

	public final void enqueueFace(int faceCode,int duration) {
                // A full queue drops the new entry without any signal.
                if (queueSize==QUEUE_SIZE)
                    return;
                // Pre-increments the tail, so the first entry after resetQueue lands in slot 0,
                // where queueHead is.
                queueTail++;
                if (queueTail==QUEUE_SIZE)
                    queueTail=0;
                queueFaces[queueTail]=(byte)faceCode;
                queueDurations[queueTail]=duration;
                queueSize++;
	}

	/**
	 * Scans the queued entries from queueHead, wrapping round the ring buffer.
	 */
	public final boolean hasQueuedFace(int faceCode) {
		for (int i=0;i<queueSize;i++) {
			if(queueFaces[(queueHead+i)%QUEUE_SIZE]==faceCode) {
                            return true;
			}
		}
		return false;
	}

	public final void resetQueue() {
                queueHead=0;
                // -1 lets enqueueFace's pre-increment write the first entry at index 0.
                queueTail=-1;
                queueSize=0;
                faceIndex=0;
	}

	public final void drawTextFrame(int x,int y,int w,int h,Graphics g) {
		// The frame is measured in character cells: w 156 and h 24 give 26 columns and 3 rows.
		int width=w/CHAR_W;
		int height=h/CHAR_H;
		int i;
                midlet.sprites.drawFrameClipped(g,x,y,42);
		// Top edge: corner 42, fill 47 up to column width-3, then frame 35 at width-2 and corner
		// 43 at width-1.
		for (i=1;i<width-2;i++) {
                    midlet.sprites.drawFrameClipped(g,x+CHAR_W*i,y,47);
		}
                midlet.sprites.drawFrameClipped(g,x+CHAR_W*i,y,35);
		i++;
                midlet.sprites.drawFrameClipped(g,x+CHAR_W*i,y,43);
		for (i=1;i<height-1;i++) {
                    midlet.sprites.drawFrameClipped(g,x,y+CHAR_H*i,39);
                    midlet.sprites.drawFrameClipped(g,x+CHAR_W*(width-1),y+CHAR_H*i,41);
		}
                // After the side loop i is height-1, so this bottom-left corner sits on the last
                // row.
                midlet.sprites.drawFrameClipped(g,x,y+CHAR_H*i,44);
		for (i=1;i<width-1;i++) {
                    midlet.sprites.drawFrameClipped(g,x+CHAR_W*i,y+CHAR_H*(height-1),46);
		}
                midlet.sprites.drawFrameClipped(g,x+CHAR_W*i,y+CHAR_H*(height-1),45);
		g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
		g.setColor(0xffffff);
		// Whites out the interior, inset half a cell from the frame's outer edge.
		g.fillRect(x+CHAR_W/2,y+CHAR_H/2,CHAR_W*(width-2),CHAR_H*(height-2));
	}

	public static final void drawBackground(Graphics g,int offsetY) {
		int patchSize=32;
                // A new background covers the banner, so the banner is flagged for redraw.
                GameMIDlet.dirtyCursor=true;
                GameMIDlet.markDirty();
                
		for (int y=0;y<offsetY;y+=patchSize) {
			// Columns round up so the last partial tile still covers the edge: a 176-pixel screen
			// gets (176+31)/32 = 6 tiles.
			for (int x=0;x<(GameMIDlet.screenWidth+patchSize-1)/patchSize;x++) {
                            SpriteSheet.drawFrame(g,patchSize*x,y,62);
			}
		}
	}


	public final void playRandomAlert() {
		// Rolls 0 to 9 pick a specific animation; every other roll queues face 0 for 100 ms.
		byte random=(byte)GameMIDlet.randomInt(64);
		switch (random) {
			case 0:
			case 1:
			case 2:
				enqueueFace(4,50);
				enqueueFace(2,100);
				enqueueFace(4,50);
				return;
			case 3:
				enqueueFace(6,400);
				enqueueFace(0,200);
				enqueueFace(7,400);
				enqueueFace(0,200);
				enqueueFace(6,400);
				return;
                        case 4:
				enqueueFace(7,900);
				return;
                        case 5:
                                enqueueFace(5,1200);
				return;
                        case 6:
				enqueueFace(19,900);
				return;
                        case 7:
				enqueueFace(20,900);
				return;
                        case 8:
				enqueueFace(21,900);
				return;
                        case 9:
                                enqueueFace(22,900);
                                return;
			default:
				enqueueFace(0,100);
				return;
		}
	}

}
