package unnamed;

public final class BattleStage extends BaseScreen
{
	public int stateTimer = 0;
	// toggles the animation frame of the items
	public boolean flip;

	// location of remaining target circles
	public Point[] targets;
	// location of items
	public Point[] positions;
	// positions of the action markers shown with each item
	public Point[] displayPos;
	// directions that enemy is flying (1 = LtoR, -1 = RtoL)
	public int[] directions;
	// frame of the item in each slot, -1 if the slot is empty
	public int[] itemFrames;
	// lane currently occupied by each item
	public int[] lanes;
	// current state of each item
	public int[] states;

	// min ticks between spawning new enemies
	public int spawnCost;
	// actual ticks between spawning new enemies
	public int spawnCounter = 0;

	// number of items left to spawn
	public int spawnsLeft;

	public int flipTimer = 0;
	public int speed;
	public int resetTimer;
	public int spawnDelay = 0;

	public int selected;
	public int boostSpeed;

	public TileSheet arrowSprite;
	public TileSheet targetSprite;

	public BattleStage(int scale, GameCanvas canvas, Painter painter, Options options, boolean skip)
	{
		super(canvas, painter, options, skip, scale);

		itemFrames = new int[4];
		lanes = new int[4];
		states = new int[4];
		targets = new Point[4];
		// coordinates of the timing lines
		targets[0] = new Point( 333,  140);
		targets[1] = new Point( 141,  220);
		targets[2] = new Point( 525,  220);
		targets[3] = new Point( 333,  320);
		displayPos = new Point[4];
		positions = new Point[4];
		for (int i = 0; i < 4; i++) {
			positions[i] = new Point();
			displayPos[i] = new Point();
		}
		directions = new int[4];
		int scrWidth = (painter.getWidth() - origin.x) << 22;
		int scrHeight = (viewport.height - origin.y) << 22;
		for (int i = 0; i <= 3; i++)
		{
			targets[i].x = (scrWidth + (targets[i].x * speedScale) + 0x400000) >> 23;
			targets[i].y = (scrHeight + (targets[i].y * speedScale) + 0x400000) >> 23;
		}

		boostSpeed = (800 * speedScale) >> 15;
	}

	public void reset(int type, int lvl, int points, boolean sound)
	{
		super.reset(type, lvl, points, sound);

		// arrows and targets
		arrowSprite = options.getLoadedEntry(33);
		arrowSprite.setTiles(5, 2);
		targetSprite = options.getLoadedEntry(mode == 22 ? 41 : 36);
		// no targets are selected
		selected = 4;
		flipTimer = 0;

		// nothing on the screen yet
		for (int i = 0; i < 4; i++)
			itemFrames[i] = lanes[i] = -1;

		// items start moving faster after each round
		speed = (150 + ((level - 1) * 25)) * (speedScale >> 15);
		// how many items must be hit before the level advances
		targetCount = 6 + ((level - 1) * 4);
		spawnCost = 300;
		timeLimit = targetCount * 200;
		spawnDelay = 1000;
		resetTimer = 300;
		spawnCounter = 0;
		spawnsLeft = targetCount;
	}

	// given a lane and target, determine the distance to the lane's item's center
	private int hitDistance(int lane, int targetLane)
	{
		int hitX;

		hitX = (positions[lane].x >> 8) + (arrowSprite.getTileWidth() >> 1);
		hitX = Math.abs(hitX - targets[targetLane].x);
		return hitX - targetSprite.getWidth();
	}

	// draw arrow
	private void drawItem(int lane)
	{
		if (itemFrames[lane] == -1)
			return;
		// shows the item on the current lane
		painter.drawTile(arrowSprite, positions[lane].x >> 8, positions[lane].y >> 8, itemFrames[lane], flip ? 0 : 1);
		switch (states[lane])
		{
			case 0:
			case 2:
				break;
			default:
			{
				// shows the action message based on the state
				painter.drawTile(arrowSprite, displayPos[lane].x >> 8, displayPos[lane].y >> 8, 4, states[lane] == 3 ? 0 : 1);
			}
		}
	}

	public void paint(boolean gameOver)
	{
		// items are drawn after the overlay
		drawCentered(options.getLoadedEntry(32));

		if (gameOver)
			return;

		int lane = 0;
		while (lane <= 2)
		{
			for (int i = 0; i < 4; i++)
			{
				if (lanes[i] == lane)
					drawItem(i);
			}
			lane++;
		}
		// calculate middle coordinates
		int cx = (painter.getWidth() - origin.x) >> 1;
		int cy = (viewport.height - origin.y) >> 1;
		int sprite = 0;
		int ox = 0;
		int oy = 0;
		int px = 0;
		int py = 0;

		switch (mode)
		{
		case 22:
			sprite = state == 0 ? 39 : 40;
			px = state == 0 ? 67 : 21;
			px -= 60;
			py = state == 0 ? 380 : 366;
			py += 25;
			ox = (230 * speedScale + 0x400000) >> 23;
			oy = (400 * speedScale + 0x400000) >> 23;
			break;
		case 24:
			sprite = state == 0 ? 34 : 35;
			px = state == 0 ? 5 : 7;
			px -= 65;
			py = state == 0 ? 135 : 246;
			py += 65;
			ox = (290 * speedScale + 0x400000) >> 23;
			oy = (200 * speedScale + 0x400000) >> 23;
			break;
		case 25:
			sprite = state == 0 ? 37 : 38;
			px = state == 0 ? 17 : 88;
			px -= 30;
			py = state == 0 ? 355 : 320;
			break;
		}

		// draw the hit regions if some target is touched
		if (selected != 4)
		{
			cx = cx + ox;
			cy = cy + oy;
			Point p = targets[selected];
			// draw the target circle
			painter.drawImage(targetSprite, p.x - (targetSprite.getWidth() >> 1), p.y - (targetSprite.getHeight() >> 1));
			if (mode != 25)
			{
				// draw the lightning
				final int nList = 2;
				final int nSeg = 6;
				int ax = cx, ay = cy;
				int sx = (((p.x - ax)) / (nSeg + 1));
				int sy = (((p.y - ay)) / (nSeg + 1));
				painter.setColor(0x00FFFF00);
				for (int i = 0; i < nList; i++)
				{
					ax = cx;
					ay = cy;
					// jittered segments from the prompt towards the target
					for (int j = 0; j < nSeg; j++)
					{
						int x = cx + ((sx * j) + random.nextInt(10));
						int y = cy + ((sy * j) + random.nextInt(10));
						painter.drawLine(ax, ay, x, y);
						ax = x;
						ay = y;
					}
					painter.drawLine(ax, ay, p.x, p.y);
				}
			}
		}

		// range indicators are not shown during the reset phase
		if (stopped == false)
		{
			painter.setColor(0x00FFFFFF);
			for (int i = 0; i < 4; i++)
			{
				if (itemFrames[i] == -1 || isActive(i) == false)
					continue;
				// ranges needed to hit the item
				int s = 0;
				int e = 0;
				switch (lanes[i])
				{
				case 0:
					s = 0;
					e = 0;
					break;
				case 1:
					s = 1;
					e = 2;
					break;
				case 2:
					s = 3;
					e = 3;
					break;
				}
				for (int j = s; j <= e; j++)
				{
					int d = hitDistance(i, j);
					if (d < 0)
					{
						// draw a circle around the target based on the distance
						int diameter = Math.abs(d - (targetSprite.getWidth() >> 1));
						painter.drawCircle(targets[j].x - (diameter >> 1), targets[j].y - (diameter >> 1), diameter);
					}
				}
			}
		}

		// draw prompt
		px = ((painter.getWidth() - origin.x << 22) + (px * speedScale + 0x400000)) >> 23;
		py = ((viewport.height - origin.y << 22) + (py * speedScale + 0x400000)) >> 23;
		TileSheet bottom = options.getLoadedEntry(sprite);
		painter.drawImage(bottom, px, py);
		drawHud();
	}

	// handle input
	private int readKeyChoice()
	{
		// return id of target that is selected by player
		if (canvas.isKeyHeld(2) || canvas.isKeyHeld(15))
			return 0;
		if (canvas.isKeyHeld(4) || canvas.isKeyHeld(17))
			return 1;
		if (canvas.isKeyHeld(6) || canvas.isKeyHeld(18))
			return 2;
		if (canvas.isKeyHeld(5) || canvas.isKeyHeld(16))
			return 3;
		return 4; // none
	}

	// update coreographic aspects of battle
	private void updateState(int delta)
	{
		switch (state)
		{
		case 0: // start:
			stateTimer -= delta;
			if (stateTimer < 0)
			{
				// allow action to occur
				state = 98;
				stateTimer = resetTimer;
				resetTimer = 300;
				selected = 4;
			}
			break;
		case 98: // action:
			stateTimer -= delta;
			if (stateTimer < 0)
			{
				if (nextState == 98)
				{
					// determine which key must be hit
					int choice = readKeyChoice();
					if (choice != 4)
					{
						// a key is being pressed: check for hit
						state = 0;
						stateTimer = 150;
						selected = choice;
						checkHits(choice);
					}
				}
				else
				{
					boolean go = true;
					for (int i = 0; i < 4; i++)
					{
						if (itemFrames[i] != -1)
						{
							go = false;
							break;
						}
					}
					if (go || (nextState == 99))
					{
						state = nextState;
						if (nextState == 100)
						{
							stopped = true;
							lineUpArrows();
						}
						transitioning = true;
					}
				}
			}
			break;
		}
	}

	// check if lane's prompt is ready to be hit
	private boolean isActive(int lane)
	{
		// only allow the lane with the active prompt to be hit
		boolean res = false;
		switch (mode)
		{
		case 22:
			res = states[lane] == 1;
			break;
		case 24:
			res = states[lane] == 0;
			break;
		case 25:
			res = states[lane] == 0;
			break;
		}
		return res;
	}

	// hit note and do other calculations
	private void checkHits(int lane)
	{
		int hitId;

		// convert the key to lane
		switch (lane)
		{
		case 0:
			hitId = 0;
			break;
		case 1:
		case 2:
			hitId = 1;
			break;
		case 3:
			hitId = 2;
			break;
		default:
			// no key was pressed
			return;
		}

		for (int i = 0; i < 4; i++)
		{
			if (itemFrames[i] == -1 || lanes[i] != hitId || isActive(i) == false)
				continue;
			// see if the lane is within hit range
			int d = hitDistance(i, lane);
			if (d >= 0)
				continue;
			switch (states[i])
			{
			case 0:
				if (mode == 24)
					states[i] = 2;
				else
					states[i] = 4;
				break;
			case 1:
				if (mode == 22)
					states[i] = 3;
				break;
			}
			int mult = -d * 200 / options.getLoadedEntry(mode == 22 ? 41 : 36).getWidth();
			if (mult > 0)
				score += mult;
			// decrement number of items left to hit
			targetCount--;
			playSound(2);
			// the next phase starts without delay
			resetTimer = 0;
			// use cheat to skip stages
			if (skipMode) targetCount = 0;
			// check if all remaining enemies have been defeated
			if (targetCount == 0)
			{
				nextState = 100;
				level++;
			}
		}
	}

	// spawn new item
	private void spawn(int lane)
	{
		directions[lane] = random.nextInt(2) == 0 ? 1 : -1;
		if (directions[lane] == 1)
			itemFrames[lane] = 2 + random.nextInt(2);
		else
			itemFrames[lane] = 0 + random.nextInt(2);

		// start just outside the screen edge
		int h = arrowSprite.getTileHeight() >> 1;
		if (directions[lane] == 1)
			positions[lane].x = -arrowSprite.getTileWidth() << 8;
		else
			positions[lane].x = painter.getWidth() << 8;
		// pick a random lane
		int dest = random.nextInt(3);
		switch (dest)
		{
		case 0:
			positions[lane].y = (targets[0].y - h) << 8;
			break;
		case 1:
			positions[lane].y = (targets[1].y - h) << 8;
			break;
		case 2:
			positions[lane].y = (targets[3].y - h) << 8;
			break;
		}
		// remember lane
		lanes[lane] = dest;
	}

	// try to spawn new items
	private void trySpawn(int delta)
	{
		// items can only spawn during the action phase
		if (nextState != 98 || spawnsLeft <= 0)
			return;
		// allow some time before spawning
		if (spawnDelay > 0)
		{
			spawnDelay -= delta;
			return;
		}
		// spawn when the counter runs out and a slot is free
		spawnCounter -= (delta * speed / 1000);
		if (spawnCounter < 0)
		{
			int count = 0;
			int lane = 0;
			for (int i = 0; i < 4; i++)
			{
				if (itemFrames[i] == -1)
					lane = i;
				else
					count++;
			}
			if (count == 4)
				return;
			spawnCounter += (spawnCost * speedScale >> 15);
			// spawn new item
			spawn(lane);
			states[lane] =  mode == 22 ? 1 : 0;
			spawnsLeft--;
		}
	}

	// the item left the screen
	private void missItem(int lane)
	{
		switch (states[lane])
		{
		case 1:
			if (mode == 25)
				itemFrames[lane] = -1;
			else
			{
				itemFrames[lane] = -1;
				nextState = 99;
			}
			break;
		case 2:
		case 3:
			itemFrames[lane] = -1;
			break;
		default:
			itemFrames[lane] = -1;
			nextState = 99;
			break;
		}
	}

	private void animate(int lane, long delta)
	{
		// move the action marker of the item
		switch (states[lane])
		{
		case 0:
			displayPos[lane].x = positions[lane].x;
			displayPos[lane].y = 0;
			break;
		case 1:
			displayPos[lane].x = positions[lane].x;
			displayPos[lane].y = positions[lane].y - (67 * speedScale >> 15);
			break;
		case 3:
			// move the marker in diagonal direction
			int dirX = 46341 * directions[lane], dirY = -46341;
			displayPos[lane].x += (delta * (speed + boostSpeed) * dirX / 1000) >> 16;
			displayPos[lane].y += (delta * (speed + boostSpeed) * dirY / 1000) >> 16;
			break;
		case 4:
			// move the marker vertically until it reaches the item
			dirY = 65536;
			displayPos[lane].y += (delta * (speed + boostSpeed) * dirY / 1000) >> 16;
			if (displayPos[lane].y >= positions[lane].y - (67 * speedScale >> 15))
				states[lane] = 1;
			break;
		}
	}

	// move items forward
	private void moveAll(int delta)
	{
		for (int i = 0; i < 4; i++)
		{
			if (itemFrames[i] == -1)
				continue;
			if (states[i] == 4)
			{
				animate(i, delta);
			}
			else if (directions[i] == 1)
			{
				// move to the right
				// check if enemy is within bounds
				positions[i].x += delta * (speed + ((states[i] == 2) ? boostSpeed : 0)) / 1000;
				if (positions[i].x >> 8 > painter.getWidth())
					missItem(i);
				else
					animate(i, delta);
			}
			else
			{
				// move to the left
				positions[i].x -= delta * (speed + ((states[i] == 2) ? boostSpeed : 0)) / 1000;
				if (positions[i].x >> 8 < -arrowSprite.getTileWidth())
					missItem(i);
				else
					animate(i, delta);
			}
		}
		flipTimer -= delta * speed / 1000;
		if (flipTimer < 0)
		{
			flip = !flip;
			flipTimer += (18 * speedScale >> 15);
		}
	}

	private void lineUpArrows()
	{
		// line up all arrows left of the screen
		for (int i = 0; i < 4; i++)
		{
			directions[i] = 1;
			itemFrames[i] = 2 + random.nextInt(2);
			int h = arrowSprite.getTileHeight() >> 1;
			positions[i].x = -arrowSprite.getTileWidth() << 8;
			int dest = 0;
			switch (i)
			{
			case 0:
				positions[i].y = (targets[0].y - h) << 8;
				dest = 0;
				break;
			case 1:
				positions[i].y = (targets[1].y - h) << 8;
				dest = 1;
				break;
			case 2:
				positions[i].y = (targets[3].y - h) << 8;
				dest = 2;
				break;
			default:
				positions[i].y = (targets[1].y - h) << 8;
				positions[i].x = -(arrowSprite.getTileWidth() * 17) << 8;
				dest = 1;
				break;
			}
			lanes[i] = dest;
			states[i] = 0;
		}
	}

	public void advance(int delta)
	{
		for (int i = 0; i < 4; i++)
			positions[i].x += delta * (speed + boostSpeed) / 1000;
		flipTimer -= delta * speed / 1000;
		if (flipTimer < 0)
		{
			flip = !flip;
			flipTimer += (18 * speedScale >> 15);
		}
		// last arrow is offscreen
		if (positions[3].x >> 8 > painter.getWidth())
			stopped = false;
	}

	public void update(int delta)
	{
		if (paused)
			return;
		switch (state)
		{
		// the battle is over
		case 99:
		case 100:
			tick(delta, state);
			break;
		default:
			trySpawn(delta);
			moveAll(delta);
			updateState(delta);
			break;
		}
	}
}
