import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

    public int screenWidth = 240;
    public int screenHeight = 320;
    private Image bgImage = null;
    private Image frameImage = null;
    private int drawFlags;


    private int mapPixelWidth;
    private int mapPixelHeight;


    private int[][] mapData = null;
    private int mapEventCount = 0;

    private boolean moveInstant = true;

    private String message = "";
    private Image[] tileImages = null;
    private Image[] animationFrames = null;
    private Image cursorImage = null;
    
	private int[] boundsBuffer = new int[4];
	
	private static int[][][] animationTable = null;
	private static int [][] tileMap = null;

	
	private Image[] spriteImages = null;
	private int actionIndex = 0;
	private int[][] enemyData = null;
	
	

	private int[][] entries = null;
	private int entryCount = 0;

	private byte[] buffer=null;
	private int cameraX;
	private int cameraY;


	private InputStream dataStream=null;
	private int phase;
    public boolean active = true;
    private Image[] spriteImages2 = null;
    private Monster[][] actors = null;
    private int[] unitCounts = new int[3];
    private int activeFighter = 0;
    // type and index of the actor the camera follows
    private int[] bonusValues = new int[2];
    private int[][] layoutData;
    private byte[][] levelBytes;
    private int gold = 0;
    private byte[][] eventList = null;
    private int combatCount = 0;
    private int[][] events = null;
    private int cachedCount = 0;
    private boolean battleActive = true;
    private int[][] drawBuffers = null;
    private Image effectImage = null;
    private int dialogState = 0;
    private int fadeMax = 0;
    private byte[][] eventData = null;
    public byte gameState = 0;
    private boolean inBattle = false;
    private int removeIndex = 0;
    public static boolean soundEnabled = true;
    public static byte fontStyle = 0;
    public Image[] menuImages;
    private int dialogState2;
    private Font font;
    private int battleTurn;
	

	
    public final void drawThings( Graphics gg, boolean front )
    {
        if(animationTable==null) return;
        for (int i=0; i<animationTable.length; i++)   drawLayer (i, gg);

        // draw the actors sorted by depth
        if( front )
        {
        	int count = unitCounts[0]+unitCounts[1]+unitCounts[2];
            int[] sorts1 = new int[ count ];
            int[] sorts2 = new int[ count ];
            int[] types = new int[ count ];
            int[] indices = new int[ count ];            
            int k = 0;
            for( int i = 0;i<actors.length;i++ )
            {
            	for( int j = 0;j<unitCounts[i]; j++ )
            	{
            		// Depth keys for an isometric position are (2y - x)/2 and (2y + x)/2. For
            		// example, screenPos (40, 30) gives 10 and 50. Actors are drawn in ascending
            		// order of the first key.
            		sorts1[k] = ( (actors[i][j].screenPos[1]<<1 )-actors[i][j].screenPos[0] )>>1;
                    sorts2[k] = ( ( actors[i][j].screenPos[1]<<1 ) + actors[i][j].screenPos[0] )>>1;
                    types[k] = i;
                    indices[k] = j;
                    k++;
            	}
            }
            
            for( int ii = 0; ii < count; ii++ )
                for( int j = count - 2; j >= ii; j-- )
                {
                    // A strict comparison never swaps equal keys, so actors at the same depth keep
                    // their type and index order.
                    if( sorts1[ j + 1 ] < sorts1[ j ] )
                    {
                        int tmp = sorts1[ j + 1 ];
                        sorts1[ j + 1 ] = sorts1[ j ];
                        sorts1[ j ] = tmp;
                        
                        tmp = sorts2[ j + 1 ];
                        sorts2[ j + 1 ] = sorts2[ j ];
                        sorts2[ j ] = tmp;
                        
                        tmp = types[ j + 1 ];
                        types[ j + 1 ] = types[ j ];
                        types[ j ] = tmp;
                        
                        tmp = indices[ j + 1 ];
                        indices[ j + 1 ] = indices[ j ];
                        indices[ j ] = tmp;
                    }
                }
            
            for( int j = 0;j< count;j++ )
            {
                drawActor (gg, actors[types[j]][indices[j]] , sorts1[j], sorts2[j]);
            }

            
        }
        
		// draws the items placed on the map
		gg.setClip(0, 0, screenWidth, screenHeight);
        // Map items are drawn after actors and layers, so they always appear on top. The clip is
        // reset first because drawActor leaves it narrowed.
        for(int i=0;i<entryCount;i++)
		{
        	int drawX;
        	int drawY;
			int[] product = entries[i];
			
			if( isOnScreen( product ) ){
				drawX = product[0]-this.cameraX+ 3;
				drawY = product[1]-this.cameraY + 16;
				gg.drawImage(spriteImages[product[3]], drawX, drawY, 0);
			}
		}
    }
    

    

    public final void drawActor( Graphics gg, Monster hh ,int sort1, int sort2 )
    {
    	// Actors with states[1] equal to 1 are not drawn at all, and their layers are not redrawn.
    	if( hh.states[1] == 1 ) return;
    	hh.draw(gg, cameraX, cameraY);
    	gg.setClip(
    			hh.screenPos[0]-(this.cameraX)+3-hh.maxBounds[0],
				hh.screenPos[1]-(this.cameraY)+16- hh.maxBounds[1], 
    			hh.maxBounds[0]+hh.maxBounds[2], hh.maxBounds[1]+hh.maxBounds[3] );
    	// redraw the layers that overlap the actor
    	for ( int i = 0; i < animationTable.length; i++ ) {
        	// Redraw only the layers whose box contains the actor's depth keys. The lower edges
        	// get an 8 px tolerance, so layers in front of the actor cover it again. The clip set
        	// above limits this redraw to the actor's bounds.
        	if (sort1<tileMap[i][0]+1 && sort2<tileMap[i][1]+1 && sort1>tileMap[i][2]-8 && sort2>tileMap[i][3]-8){
        		this.drawLayer(i, gg);
        	}
    	}
    }

    
    public final void drawFrame( Graphics gg )
    {
        DirectGraphics dm = DirectUtils.getDirectGraphics( gg );

        // drawing the background
        dm.drawImage(bgImage, 0, 0, 0, 0);
        // The right half is the background mirrored, drawn from the screen's midpoint.
        dm.drawImage(bgImage, screenWidth / 2, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
        
        // drawing the frame
        gg.drawImage(frameImage, 0, screenHeight -frameImage.getHeight() , 0);        
        // The frame's right part is the same image mirrored, placed right after the left copy.
        dm.drawImage( frameImage, frameImage.getWidth(), screenHeight -frameImage.getHeight(),  0, DirectGraphics.FLIP_HORIZONTAL );

        // drawing the side borders
        gg.setColor( 0x9C6B31 );
       	gg.drawLine(0, 22, 0, 295);
       	gg.drawLine(screenWidth-1, 22, screenWidth-1, 295);
        
        gg.setColor( 0xFFD67B );
       	gg.drawLine(1, 22, 1, 295);
       	gg.drawLine(screenWidth-2, 22, screenWidth-2, 295);
        
        gg.setColor( 0xFFA531 );
       	gg.drawLine(2, 22, 2, 250);
       	gg.drawLine(screenWidth-3, 22, screenWidth-3, 250);
    }
    

    
    public final void drawMenu( Graphics gg, int clip )
    {
        gg.setClip( 0, 0, screenWidth, screenHeight );
        drawFrame(gg);
        // The frame is always drawn, but soft keys are skipped during a battle turn or an open
        // dialog.
        if( battleTurn != 0 ) return;
        if( this.dialogState != 0 ) return;
        gg.setColor( 0xFFFFFF );
        
        gg.setClip(0, 0, screenWidth, screenHeight);
        // Values outside 1 to 6 draw no soft keys.
        switch(clip)
        {
        	case 1:
        		drawSoftKeys(gg, "\u78ba\u5b9a", null, 0x00FFFFFF);
        		break;
        	case 2:
        		drawSoftKeys(gg, "\u78ba\u5b9a", "\u8fd4\u56de", 0x00FFFFFF);
        		break;
        	case 3:
        		drawSoftKeys(gg, "\u83dc\u55ae", null, 0x00FFFFFF);
        		break;
        	case 4:
        		drawSoftKeys(gg, "\u83dc\u55ae", "\u9000\u51fa", 0x00FFFFFF);
        		break;
        	case 5:
        		drawSoftKeys(gg, "\u78ba\u5b9a", "\u9000\u51fa", 0x00FFFFFF);
        		break;
        	case 6:
        		drawSoftKeys(gg, null, "\u8fd4\u56de", 0x00FFFFFF);
        		break;
        }
    }
        
    public final void drawLayer( int layer, Graphics gg )
    {
        DirectGraphics dm = DirectUtils.getDirectGraphics( gg );
        int [][] rs = animationTable[layer];
        
        for( int i = 0; i < animationTable[layer].length; i++ )
        {
            if( isOnScreen( rs[i] ) )
            {
            	// Layer rows are [x, y, transform, sprite index], drawn 5 px higher than map
            	// items.
            	dm.drawImage( spriteImages[rs[i][3]], rs[i][0] - cameraX + 3, rs[i][1] - cameraY + 16 - 5, 0, rs[i][2] );
            }
        }
    }
    
    public final boolean isOnScreen( int[] rs )
    {
        // Rows count as visible up to 20 px plus the sprite size past the view edges.
        if(    rs[0]-cameraX + 20 >=-spriteImages[rs[3]].getWidth()
        		&& rs[0]-cameraX - 20 <=  212
        		&& rs[1]-cameraY + 20 >=-spriteImages[rs[3]].getHeight()
        		&& rs[1]-cameraY - 20 <=  213
        ) {
            return true;
        }
        return false;
    }

    

    public final boolean canMoveTo( int[] rs, int type, int idx )
    {
		// index of the grid position in the walkability map
		int row = rs[0] + rs[1] + 1 - mapPixelWidth;
		int col = rs[1] - (row >> 1);
		// For example, with mapPixelWidth 240 and position (200, 50): row = 11, col = 50 - 5 = 45,
		// offset = 11*10 + 5 + 45 = 160.
		int offset = (row * (mapPixelWidth / 24) + (row >> 1) + col) << 0;
       
		// Negative indices and offsets past the map count as blocked.
		if( row < 0 || col < 0 || offset >= buffer.length ) {
        	return false;
        }

		boolean walkable = ( buffer[offset]==1 );
		int[] pos = findActorAt( rs, type, idx );

        if( walkable && pos == null ) {
        	return true;
        }
        // When states[1] is nonzero the move is allowed even onto a blocked or occupied square.
        if( actors[type][idx].states[1] != 0 )  { return true; }
        return false;
    }
    

    public final int[] findActorAt( int[] sitePos, int type, int idx )
    {
    	
        for( int i = 0; i < actors.length; i++ )
        {
        	for (int j=0; j<unitCounts[i]; j++)
        	{
        		// The actor itself and actors with nonzero states[1] never block a square.
        		if( ( i != type || j != idx ) && actors[i][j].states[1] == 0 )
        			if( actors[i][j].spawnPos[0] == sitePos[0] && actors[i][j].spawnPos[1] == sitePos[1] )  return new int[]{i,j};
        	}
        }
        return null;
    }
    
    public final void updateCamera()
    {
        if (bonusValues[1] >= unitCounts[bonusValues[0]] )
        {
            cameraX = 0;
            cameraY = 0;
            return;
        }
        Monster cc = actors[bonusValues[0]][ bonusValues[1] ];
        // Places the followed actor at (116, 111) in a 232 by 223 view. For example, mapPixelWidth
        // 400 and x 350 give 234, which is clamped to 168.
        cameraX = cc.screenPos[0]  - 116;
        cameraY = cc.screenPos[1]  - 111;
        
        // Maps smaller than the view always keep the camera at 0.
        if( cameraX < 0 || mapPixelWidth < 232 ) cameraX = 0;
        else
            if( cameraX > mapPixelWidth - 232 ) cameraX = mapPixelWidth - 232;
        if(cameraY  < 0 || mapPixelHeight < 223)     cameraY = 0;
        else
            if( cameraY > mapPixelHeight - 223 )
                cameraY = mapPixelHeight - 223;
    }
    
    public final void updateEvents()
    {
        Monster target = null;
        int[] frame = null;
        boolean wait = false;
        for( int i = 0; i < cachedCount; i++ )
        {
        	boolean remove = false;
        	frame = this.events[i];
        	
        	target = actors[frame[1] ][ frame[2] ];
        	if( target == null) {
        		continue;
        	}
        	// Event rows hold 8 ints. The low byte of [0] is the kind and the high byte is a flag.
        	// [1] and [2] give the actor, and [3] and [4] give the target square.
        	switch( frame[0] & 0xFF ){ 
        		case 1:
        			// An animation event ends when frameIndex is back at 0. With flag value 512 it
        			// loops and is never removed here.
        			if( target.frameIndex!=0 || ( frame[0] & 0xFF00 ) == 512 ) {
        				target.nextFrame();
        			}
        			else{
        				remove = true;
        				target.setAnimation( (target.states[0] & 1) );
        			}
        			break;
        		case 3:
        			int direction = 0;
        			// Moves along x first, then y. Direction codes are 1 for +x, 2 for -x, 3 for
        			// +y and 0 for -y. The event ends on arrival.
        			if( target.spawnPos[0] < frame[3] ) direction = 1;
        			else if( target.spawnPos[0] > frame[3] ) direction = 2;
        			else if( target.spawnPos[1] < frame[4] ) direction = 3;
        			else if( target.spawnPos[1] > frame[4] ) {
        				direction = 0;
        			}
        			else{
           				remove = true;
        				break;
        			}
        			target.move( direction);
        			break;
        	}
        	if( remove  ){
        		// Rows are copied down rather than swapped, so every slot keeps its own array. The
        		// i-- rechecks the slot that now holds the next event.
        		for( int j = i; j < cachedCount - 1; j++ ) System.arraycopy( events[ j + 1 ], 0, events[ j ], 0, 8 );
        		cachedCount--;
        		i--;
        	}
        	else{
        		// Only the exact flag value 256 makes an event hold phase 4.
        		if( ( frame[0] & 0xFF00 ) == 256 ) {
        			wait = true;
        		}
        	}
        }
        
        // Phase 4 returns to 1 once no holding event remains.
        if( !wait ) {
        	if( phase == 4 ) {
        		phase = 1;
        	}
        }
    }

    public final void moveActors()
    {
    	int direction = 0;
    	
    	int[] coord = new int[2];
    	int[] pos = new int[2];
    	Monster hero = null;
    	
    	
       if(activeFighter >= unitCounts[0])
    	   return;
        
    	Monster[] mondef= actors[0];
    	hero  = mondef[ activeFighter ];
    	
    	for (int i=0; i<unitCounts[2]; i++)
    	{
    		Monster npc = actors[2][i];
    		int t = Math.abs( hero.spawnPos[0] - npc.spawnPos[0] ) + Math.abs( hero.spawnPos[1] - npc.spawnPos[1] );
    		       		
        	// Only NPCs at Manhattan distance 0 or 1 from the hero react.
        	if( t<=1 )
        	{
        		switch (npc.variant)
        		{
        		case 0:
        			// start a battle against the listed monsters
        			if(npc.extraData[0] >= 0)
        			{
        				this.active=false;
            			int j = 0;
	            		unitCounts[1]=0;
            			// Up to three monster ids are read. Either -1 or 255 ends the list early.
            			while (j<3 && npc.extraData[j]!=-1 && npc.extraData[j]!=255) {
            				Monster newMon = Monster.create(npc.extraData[j], this, this.spriteImages2);
	        				actors[1][j]=newMon;
	        				unitCounts[1]++;
	        				initUnitStats(1, j);       					
	        				j++;
	        			}
	        			inBattle=true;
	        			this.removeIndex = i;
	        			// initLevel resets the camera to 0, so the NPC's auxData camera must be
	        			// set after it.
	        			this.initLevel();
	        			this.cameraX = npc.auxData[0];
	        			this.cameraY = npc.auxData[1];
	        			this.active = true;
            			return;
        			}
        			break;
        		case 1:
        			if (this.dialogState2 == -6 || this.dialogState2 == -5)
        			{
	        			int byteStart = 0;
	        			String msg = npc.label;
	        			
	        			// showDialog returns how many characters it showed. The loop keeps passing
	        			// the rest of the text until all of it has been shown.
	        			do
	        			{
        					msg = msg.substring(byteStart);
	        			}while( (byteStart = this.showDialog(msg, 2, screenHeight - 40 - 16 - 14, screenWidth - 4, 45, npc) ) < msg.length());
        			}
        			break;
        		case 2:
        			// shop: buy or sell
        			if (this.dialogState2 == -6 || this.dialogState2 == -5)
        			{
	        			int chosen = this.showChoice(new String[] {"\u8cb7", "\u8ce3"}, this.screenWidth / 3, this.screenHeight / 3, 32, 48);
	        			if (chosen == -1)
	        				break;
	        			
	        			if (chosen == 0)
	        			{
	        				byte[] buffer = npc.rawData;
	        				eventData = new byte[buffer.length][2];
	        				this.fadeMax = buffer.length;
	        				for (int i2 = 0; i2<this.fadeMax; i2++)
	        				{
	        					eventData[i2][0] = buffer[i2];
	        					eventData[i2][1] = -1;
	        				}
	        				
	        				
	        				int selected = 0;
	        				while((selected = this.runMenu(4))!=-1)
	        				{
								int[] siteinfo = readIntTable(3,  eventData[selected][0], 8, 2);
								// Gold is checked before it is taken, so a purchase never makes
								// gold negative.
								if (this.gold < siteinfo[1])
								{ 
	        						this.fontStyle = (byte)3;
									this.showTitle("\u5c0d\u4e0d\u8d77\uff0c\u9322\u4e0d\u5920\uff01");
						        	continue;
								}
								else
								{
									this.gold -= siteinfo[1];
								}
								
	        					this.addEvent(eventData[selected][0],1);
								this. fontStyle = (byte)3;
	        					this.showTitle("\u7372\u5f97\u7269\u54c1 "+this.readString(4, eventData[selected][0]));
	        				}
	        			}
	        			else
	        			{
	        				while (true)
	        				{
	        					if (this.combatCount <= 0)
	        					{
	        						this.fontStyle = (byte)3;
	        						this.showTitle("\u73fe\u5728\u6c92\u6709\u4efb\u4f55\u7269\u54c1\u53ef\u4ee5\u8ce3");
	        						return;
	        					}
	        					
	        					// eventData is pointed at eventList again on each pass because
	        					// selling changes the list and combatCount.
	        					this.eventData = this.eventList;
	        					this.fadeMax = this.combatCount;
	        					
	        					
								int selected = 0;
	        					if ( (selected = this.runMenu(4))==-1)
	        						break;
								int[] siteinfo = readIntTable(3,  eventData[selected][0], 8, 2);
	        					// Items sell for half their price with integer division. For
	        					// example, a price of 25 sells for 12.
	        					this.gold += siteinfo[1] / 2;
	        					this.reduceEvent(eventData[selected][0], 1);
	        					
	        				}
	        			}
	        			
	        			eventData = null;
	        			return;
        			}
        			break;
        		}
        	}
        	
          // walk along the waypoints
          if( npc.waypoints[0][0] != npc.waypoints[2][0] || npc.waypoints[0][1] != npc.waypoints[2][1] )
            {
            	int[] waypoint = npc.waypoints[npc.stepCount];
            	if( npc.spawnPos[0] < (waypoint[0]) ) {
            		direction = 1;
            	}
            	else
            		if( npc.spawnPos[0] > (waypoint[0]) ) direction = 2;
            		else
            			if( npc.spawnPos[1] < (waypoint[1]) ) direction = 3;
            			else
            				if( npc.spawnPos[1] > (waypoint[1]) ) direction = 0;
            				else{
            					npc.stepCount++;
            					// There are four waypoints, visited in a cycle.
            					if( npc.stepCount >= 4 ) npc.stepCount = 0;
            					
            				}
            	// Positions are saved so that a move into a blocked square can be undone.
            	System.arraycopy( npc.screenPos, 0, coord, 0, 2 );
            	System.arraycopy( npc.spawnPos, 0, pos, 0, 2 );
            	npc.move( direction);
            	if( !this.canMoveTo( npc.spawnPos, 2, i ) ){
            		System.arraycopy( coord, 0, npc.screenPos, 0, 2 );
            		System.arraycopy( pos, 0, npc.spawnPos, 0, 2 );
            	}
            }
    	}
    	
    }
    
    public final void pickUpItems()
    {
    	if (this.dialogState2 != -6 && this.dialogState2 != -5)
    		return;
        Monster hero = null;
        //find the hero
        if( activeFighter >= unitCounts[0] ){
        	return;
        }
        else hero = actors[0][activeFighter];
        
        for( int i = 0; i < actionIndex; i++ )
        {
        	int[] drop = enemyData[i];
        	int t = Math.abs( hero.spawnPos[0] - drop[0] ) + Math.abs( hero.spawnPos[1] - drop[1] );
        	// Items are picked up only at distance 1 or less and only with an item id of 0 or
        	// more.
        	if( t<=1 && drop[2] >= 0)
        	{
        		this.fontStyle = (byte)3;
        		this.showTitle("\u627e\u5230\u7269\u54c1:"+this.readString(4, drop[2]));
                addEvent(drop[2],1);
                for( int j = i; j < actionIndex - 1; j++ ) {
                	System.arraycopy( enemyData[ j + 1 ], 0, enemyData[ j ], 0, 3 );
                }
                // The last row is cleared after the shift so the list keeps actionIndex live rows.
                enemyData[actionIndex - 1 ] = null;
                actionIndex--;
            }
        }
    }
    
    public final void updateTriggers()
    {
       if(activeFighter >= unitCounts[0] ) {
    	   return;
       }
       else
       { 
    	   Monster hero = actors[0][activeFighter]; 
           for( int i = 0; i < mapEventCount; i++ )
           {
               int[] trig = mapData[i];
               if( trig[0] == hero.spawnPos[0] && trig[1] == hero.spawnPos[1] ) //map trigger
               {
                  	// With moveInstant false, the hero steps one square opposite to the facing in
                  	// states[0], turns toward that step and gets the message.
                  	if (this.moveInstant == false)
                       	{
                       		// exit closed: step back and show the message
                       		int lastIndex = 0;
	               			int direction = 0;
	               			switch (hero.states[0])
	               			{
	               			case 0:
	               				direction = 3;
	               				hero.spawnPos[1]++;
	               				break;
	               			case 1:
	               				direction = 2;
	               				hero.spawnPos[0]--;
	               				break;
	               			case 2:
	               				direction = 1;
	               				hero.spawnPos[0]++;
	               				break;
	               			case 3:
	               				direction = 0;
	               				hero.spawnPos[1]--;
	               				break;
	               			}
	               			
	               			hero.setDirection( direction,true);
	               			hero.screenPos = isoToScreen(hero.spawnPos);
	               			
	     	               	String msg = this.message;
	    	       			
	    	        		do
	    	    			{
	        					msg = msg.substring(lastIndex);
	    	    			}while( (lastIndex = this.showDialog(msg, 2, screenHeight - 40 - 16 - 14, screenWidth - 4, 40, null) ) < msg.length());
	               			
                       		return;
                       	}
                    
                    int fileId = trig[2];
                    int siteId = trig[3];
                    int direction = trig[4];
                    this.active = false;
                    // loadMap replaces mapData, so siteId indexes the new map's rows.
                    loadMap( fileId  );
                    hero.spawnPos[0] = mapData[siteId][0];
                    hero.spawnPos[1] = mapData[siteId][1];
                    // The hero is placed one square off the arrival point, in the given direction.
                    switch (direction)
                    {
                    case 0:
	       				hero.spawnPos[1]--;
                    	break;
                    case 1:
	       				hero.spawnPos[0]++;
                    	break;
                    case 2:
	       				hero.spawnPos[0]--;
                    	break;
                    case 3:
	       				hero.spawnPos[1]++;
                    	break;
                    }
                    hero.screenPos = isoToScreen(hero.spawnPos);
                    hero.setDirection(direction, true);
                    this.active =  true;
                    // Scanning stops here because the remaining trigger rows now belong to the new
                    // map.
                    break;
               }
           }
       } 
    }
    
    // buffer layout: [0] type, [1] frame counter
    // type 1 (text): [2] x, [3] y, [4] number, [5] color
    // type 2 (effect): [3] clip width, [4] clip height, [5] variant, [6] [7] image position,
    // [8] [9] clip position, [10] columns in the low 4 bits, rows above them
    
    public final void drawEffects( Graphics gg )
    {
        for( int ia = 0; ia < 3; ia++ )
        {
            int[] buffer = drawBuffers[ ia ];
            // Slot type 0 is empty. Each of the three slots advances its frame counter once per
            // draw.
            if( buffer[0] == 0 ) continue;
            
            switch( buffer[0] )
            {
	            case 1:
	            	int x = buffer[2];
	            	int y = buffer[3];
	            	int money = buffer[4];
	            	int color = buffer[5];
	            	
	            	gg.setColor(color);
	            	gg.drawString(""+money, x, y, 0);
	            	break;
	            case 2:
	            	int variant = buffer[5];
	            	int func = buffer[10]&15;
	            	// For example, buffer[10] = 0x34 gives 4 columns, drawn as 2 mirrored pairs,
	            	// and 3 rows.
	            	int wave = buffer[10]>>4;
	        		int mouseX = buffer[6];
	        		int mouseY = buffer[7];
	        		int cx = buffer[8];
	        		int cy = buffer[9];
	        		int w = buffer[3];
	        		int h = buffer[4];

	            	switch( variant & 0xFF00 )
	            	{
	            		case 0:
	            		case 2:
	            			for( int r = 0; r < wave; r++ )
	            				for( int c = 0; c < func/2; c++ )
	            				{
	            					// Odd rows are shifted 2 px, and each column is drawn on both
	            					// sides of the centre.
	            					gg.setClip(cx - r%2*2 + c*8 + 3, cy - r*8 + 16, w, h);
	            					gg.drawImage( effectImage, mouseX - r%2*2 + c*8 + 3, mouseY - r*8 + 16, 0 );
	            					gg.setClip(cx + r%2*2 - c*8 + 3, cy - r*8 + 16, w, h);
	            					gg.drawImage( effectImage, mouseX + r%2*2 - c*8 + 3, mouseY - r*8 + 16, 0 );
	            				}
	            			break;
	            		case 1:
	            			for( int r = 0; r < wave; r++ )
	            				for( int c = 0; c < func/2; c++ )
	            				{
	            					gg.setClip(cx + c*5 + r*8 + 3, cy - c*5 + r*8 + 16, w, h);
	            					gg.drawImage( effectImage, mouseX + c*5 + r*8 + 3, mouseY - c*5 + r*8 + 16, 0 );
	            					gg.setClip(cx - c*5 + r*8 + 3, cy + c*5 + r*8 + 16, w, h);
	            					gg.drawImage( effectImage, mouseX - c*5 + r*8 + 3, mouseY + c*5 + r*8 + 16, 0 );
	            				}
	            			break;
	            	}
	            	// The clip is restored because the tiles above leave it narrowed.
	            	gg.setClip(0, 0, screenWidth, screenHeight);
            		break;
            }
            buffer[1]++;
        }
    }
 
	public final void initLevel()
    {
        drawFlags = 8192;
        if (this.menuImages == null)
        	this.menuImages = loadImageArray( "/menu.img", -1, null );
        
        for (int i=0; i<unitCounts[1]; i++)
        {
        	// Enemies face direction 3 and the party faces direction 0.
        	actors[1][i].index = actors[1][i].states[0];
        	actors[1][i].setDirection(3,false);
        	actors[1][i].setAnimation( 2 );
        }
        for (int i=0; i<unitCounts[0]; i++)
        {
        	actors[0][i].index = actors[0][i].states[0];
        	actors[0][i].setDirection(0,false);
        	actors[0][i].setAnimation( 2 );
        }
        
        int targetX = 0;
		int targetY = 0;
		// the second side is placed at half the distance
		int scale = 7;
        
        for (int side = 0; side<=1; side++ )
        {
        	for (int i=0; i<unitCounts[side]; i++)
        	{
            	// Only slots 0 to 2 have their own offsets. Any higher slot reuses the previous
            	// offset.
            	switch (i)
            	{
            		case 0: targetX =0; targetY=0; break;
            		case 1: targetX =-1; targetY=1; break;
            		case 2: targetX =1; targetY=-1; break;
            	}
            	// Side 0 is based at (1160/7 + 3, 1115/7 - 2) = (168, 157) and side 1 at (1160/14
            	// + 3, 1115/14 - 2) = (85, 77).
            	actors[side][i].screenPos[0] = 1160 / scale + targetX*27 + 3;
        		actors[side][i].screenPos[1] = 1115 / scale + targetY*19 + 16 - 18;
        	}
        	scale += scale;
        }
        
		cameraX = 0;
		cameraY = 0;
        
        if( GameScreen.soundEnabled )
        {
        	this.playMusic( 1 );
        }
    }
}
