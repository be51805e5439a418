public final class PipeTile 
{
	int x = 0;
	int y = 0;
	boolean visited = false;
	/**
	 * Side indices run 0 left, 1 up, 2 right, 3 down; a side counts as set when its value is 1.
	 */
	int[] sides = new int[] { 1, 1, 1, 1 };
	int fromSide;
	int toSide;
	boolean connected;
	
	public final void findOpenSide()
	{
		// Sides of this tile that a neighbouring tile faces with a set side
		int[] facedSides = new int[] { 0, 0, 0, 0 };
		
		if (x > 0)
			if (GameState.cells[x - 1][y].sides[2] == 1)
				facedSides[0] = 1;
		if (x < GameState.mazeWidth - 1)
			if (GameState.cells[x + 1][y].sides[0] == 1)
				facedSides[2] = 1;
		if (y > 0)
			if (GameState.cells[x][y - 1].sides[3] == 1)
				facedSides[1] = 1;
		if (y < GameState.mazeHeight - 1)
			if (GameState.cells[x][y + 1].sides[1] == 1)
				facedSides[3] = 1;
		
		// Take the first set side whose adjacent side is clear on both this tile and its neighbour
		for (int i = 0; i <= 3; i++)
			if (this.sides[i] == 1)
			{
				// Index (i + 1) % 4 is the next side clockwise and (i + 3) % 4 the previous one,
				// so 0 pairs with 1 or 3.
				if (this.sides[(i + 1) % 4] == 0 && facedSides[(i + 1) % 4] == 0)
				{
					// Sets connected only on a match; when none matches, fromSide, toSide and
					// connected keep their earlier values.
					this.fromSide = i;
					this.toSide = (i + 1) % 4;
					this.connected = true;
					break;
				}
				else if (this.sides[(i + 3) % 4] == 0 && facedSides[(i + 3) % 4] == 0)
				{
					this.fromSide = i;
					this.toSide = (i + 3) % 4;
					this.connected = true;
					break;
				}
			}
	}
	
}
