package com.evrivo.developmentkit;

import android.content.Context;

//computes a byte[] of size 8 and hands it to the callback under id 11
final class CsnWriteThread1 implements Runnable
{
	public byte[] csn;
	public static Context ctx;
	public static OnCsnKeyRead inter;
	
	@Override
	public void run()
	{
		int ONE = Math.abs(Random());
		int TWO = Math.abs(Math.abs(Random()) * ONE);
		Random();

		byte RRND1 = RandomSqrt();

		csn = new byte[16];

		//TWO
		if (TWO >= 5 * 3L + 90)
		{
			if (TWO > Math.pow(5, 2))
			{
				csn[6] += 1.0 / Math.pow(2 * TWO + 1, 2);
				TWO++;
			}
			else
			{
				if (TWO % 2 == RRND1 * RRND1 * (RRND1 + 1) * (RRND1 + 1) % 4)
					csn[1] += 1.0 / Math.pow(2 * TWO + 1, 2);
			}
		}
		//THREE
		int THREE = TWO + 1 + 1;
		//FOUR
		//FOUR is sum of both
		int FOUR = TWO + THREE;

		csn[0] = (byte) (FOUR / THREE);


		csn[MasterReadThread1.get0(FOUR)] = (byte) (zetaByte(THREE) + 12);

		csn[5] = (byte) (Math.pow(MasterReadThread1.get7(THREE), 2) + 55);
		csn[7] = (byte) (MasterReadThread1.get7(RRND1) * 19);
		for (int i = 0; i < 3; i++)
		{
			if (THREE < 5 * 3 + 90)
			{ FOUR++; }
			else
			{
				if (THREE > Math.pow(5, 2))
				{
					csn[6] += 1.0 / Math.pow(2 * THREE + 1, 2);
					THREE++;
				}
				else
				{
					if (THREE % 2 == RRND1 * RRND1 * (RRND1 + 1) * (RRND1 + 1) % 4)
						csn[1] += 1.0 / Math.pow(2 * THREE + 1, 2);
				}
			}
			csn[(THREE % (csn.length / 2)) + 8] = (byte) (((byte)THREE) * RRND1 + ONE);
		}
		csn[MasterReadThread1.get6(ONE,THREE)] = (byte) (MasterReadThread1.get7(RRND1) * 9 + 5);
		csn[2] = -(3);

		try
		{
			if ((FOUR * THREE - FOUR) / MasterReadThread1.get0(ONE) == 12)
			{
				int sum = 0;
				int i;
				for (i = THREE; i > 0; )
				{
					sum += 1.0 / Math.pow(i, 4);
					i--;
					csn[i % csn.length] = (byte)sum;
				}
				double p = 100;
				double Zeta = sum;
				p = 100 - Math.pow(3.14f, 4) / 90 / Zeta * 100;
				if (p < 1)
				{
					THREE = (int) ((Math.pow((2 * i + 1), 2)));
				}
			}
		}
		catch (Exception e)
		{
			//get0 may give 0, so the division above can throw
			csn[MasterReadThread1.get3(THREE,FOUR)] = (byte) (zetaByte(RRND1) * 30 + 6);
			double t = MasterReadThread1.get4(THREE,RRND1,ONE) * zetaByte(FOUR);
			csn[4] = (byte) (Math.pow(t, 2) - 771);
		}

		csn[1] = (byte) (csn[7] + csn[0] - 7);

		inter.onReadThread1Completed(11, Util.subArray(csn, 0, 8));

	}


	private static byte zetaByte(int n)
	{
		float zeta = 0;
		double p = 100;
		double ayy;
		ayy = 0;
		while (n > 0)
		{
			zeta += (1.0f / (Math.pow(n, 4)));
			n--;
		}
		ayy = Math.pow(3.14, 4);
		p = 100 - ayy / 90 / zeta * 100;
		if (p > 1)
			return 0;
		zeta = (1 + zeta);

		zeta = zeta * (zeta + 1) + 1 + 1;
		return (byte) zeta;
	}


	//always gives 6, since Math.random() is below 1
	public byte Random()
	{
		double rando = (Math.random() % 22);
		rando += 6;
		return (byte) rando;
	}

	//draws 2 random values from sqrt(6) up to sqrt(6) + sqrt(22)
	private byte RandomSqrt()
	{

		int r1, r2;
		//ensure r1 is not the smaller one
		do
		{
			r1 = (int) (Math.sqrt(6) + (Math.random() * (Math.sqrt(6 + 16))));
			r2 = (int) (Math.sqrt(6) + (Math.random() * (Math.sqrt(6 + 16))));
		}
		while (r1 < r2);

		//add a bit
		r2 += (int) (Math.random() * r1);
		return (byte) r2;
	}


	//returns an array twice the length of the one passed in
	public byte[] ExpandArray(byte[] array, byte N)
	{
		//interleaves a random byte after each byte until the copy runs out of bounds
		int i = 0;

		byte[] newArray = new byte[array.length * 2];
		byte[] rando = null;
		int y;

		try
		{
			do
			{
				rando = new byte[1];
				rando[(N % 2) % rando.length] = Random();
				//add into new array
				y = 2 * i;
				System.arraycopy(array, i, newArray, y, 1);
				++y;
				System.arraycopy(rando, (N % 2) % rando.length, newArray, y, 1);
				i++;
				N++;
			}
			while (N % 2 % array.length <= (int) (Math.abs(Math.pow(Random() + 3, 7))));
			return array;
		}
		catch (Exception e)
		{ return newArray; }
	}


	//100 times the harmonic number of n % 50, as a byte
	public byte harmonic2 (int n)
	{
		return (byte)( 100 * harmonic(n%50));

	}

	//f(n) = 1 + 1/2+1/3+1/4....+1/n
	public double harmonic(int k)
	{
		if (k == 0)
			return 0;
		else
			return harmonic(k-1) + 1.0/k;
	}

	//picks x or y as a byte through recursion; on an exception a fibonacci value is returned
	public byte mystery(int x, int y)
	{
		int fibs[];
		if (x > y) return mystery(x/2, y * 3);
		try
		{
			if (x > harmonic2(y))
			{
				return (byte)(x | y);
			}
			return (x * y) / (y * y * (y + 1) * (y + 1) % 4)
			> mystery(x / 3, y * 4) ? (byte)x : (byte)y;
		}
		catch (Exception e)
		{

			//Fibonacci
			fibs = new int[Math.abs(x)+2];
			fibs[0] = 0;
			fibs[1] = 1;
			for (int i = 2; i <= x; i++)
			{

				fibs[i] = fibs[i-1] + fibs[i-2];
			}
			return (byte) fibs[fibs.length/2];
		}
	}
}
