import javax.microedition.lcdui.Image;

public final class GameThread extends Thread {
	
	private final RMCanvas owner;

	private GameThread(RMCanvas o) {
		owner = o;
	}

	public GameThread(RMCanvas canvas, RMCanvas$1 unused) {
		this(canvas);
	}
	
	public final void run()
	{
		BitmapFont.load(RMCanvas.a_7(), "", true);
		this.owner.e();

		this.owner.b_3(1);

		e.e();
		this.owner.f[20] = this.owner.a_2 ? 1 : 0;
		RMCanvas.a_8 = new Image[61];
		Image[] tmpImages = new Image[63 + 20];
		e.a(RMCanvas.a_7(), "", tmpImages);
		for (int i = 0; i < 5; i++) {
			RMCanvas.k_2++;
			RMCanvas.a_7().canvas.repaint();
			RMCanvas.a_7().canvas.serviceRepaints();
		}
		e.a(RMCanvas.a_7());

		if (this.owner.f[RMCanvas.d_3] == 0) {
			do {
				RMCanvas.d_3 = RMCanvas.a_6[RMCanvas.d_3];
			} while (this.owner.f[RMCanvas.d_3] != 1);
		}
		
		RMCanvas.a_8[0] = tmpImages[0];
		RMCanvas.a_8[1] = tmpImages[2];
		RMCanvas.a_8[2] = tmpImages[4];
		RMCanvas.a_8[3] = tmpImages[38];
		RMCanvas.a_8[4] = tmpImages[36];
		RMCanvas.a_8[5] = tmpImages[16];
		RMCanvas.a_8[6] = tmpImages[1];
		RMCanvas.a_8[7] = tmpImages[3];
		RMCanvas.a_8[8] = tmpImages[5];
		RMCanvas.a_8[9] = tmpImages[39];
		RMCanvas.a_8[10] = tmpImages[37];
		RMCanvas.a_8[11] = tmpImages[17];
		RMCanvas.a_8[12] = tmpImages[30];
		RMCanvas.a_8[13] = tmpImages[31];
		RMCanvas.a_8[14] = tmpImages[53];
		RMCanvas.a_8[15] = tmpImages[54];
		RMCanvas.a_8[16] = tmpImages[55];
		RMCanvas.a_8[17] = tmpImages[14];
		RMCanvas.a_8[18] = tmpImages[15];
		RMCanvas.a_8[19] = tmpImages[6];
		RMCanvas.a_8[20] = tmpImages[7];
		RMCanvas.a_8[21] = tmpImages[61];
		RMCanvas.a_8[22] = tmpImages[62];
		RMCanvas.a_8[23] = tmpImages[63];
		RMCanvas.a_8[24] = tmpImages[10];
		RMCanvas.a_8[25] = tmpImages[34];
		RMCanvas.a_8[26] = tmpImages[11];
		RMCanvas.a_8[27] = tmpImages[35];
		RMCanvas.a_8[28] = tmpImages[18];
		RMCanvas.a_8[29] = tmpImages[19];
		RMCanvas.a_8[30] = tmpImages[8];
		RMCanvas.a_8[31] = tmpImages[9];
		RMCanvas.a_8[32] = tmpImages[48];
		RMCanvas.a_8[33] = tmpImages[40];
		RMCanvas.a_8[34] = tmpImages[29];
		RMCanvas.a_8[35] = tmpImages[56];
		RMCanvas.a_8[36] = tmpImages[28];
		RMCanvas.a_8[37] = tmpImages[20];
		RMCanvas.a_8[38] = tmpImages[22];
		RMCanvas.a_8[39] = tmpImages[24];
		RMCanvas.a_8[40] = tmpImages[26];
		RMCanvas.a_8[41] = tmpImages[21];
		RMCanvas.a_8[42] = tmpImages[23];
		RMCanvas.a_8[43] = tmpImages[25];
		RMCanvas.a_8[44] = tmpImages[27];
		RMCanvas.a_8[45] = tmpImages[50];
		RMCanvas.a_8[46] = tmpImages[51];
		RMCanvas.a_8[47] = tmpImages[52];
		RMCanvas.a_8[48] = tmpImages[32];
		RMCanvas.a_8[49] = tmpImages[33];
		RMCanvas.a_8[50] = tmpImages[12];
		RMCanvas.a_8[51] = tmpImages[13];
		RMCanvas.a_8[52] = tmpImages[66];
		// uwaga ze zmiennymi 53 i 54
		RMCanvas.a_8[55] = tmpImages[65];
		RMCanvas.a_8[56] = tmpImages[64];
		RMCanvas.a_8[57] = tmpImages[67];
		RMCanvas.a_8[58] = tmpImages[68];
		RMCanvas.a_8[59] = tmpImages[69];
		
		e.a_4 = new Image[10];
		e.a_4[0] = tmpImages[41];
		e.a_4[1] = tmpImages[42];
		e.a_4[2] = e.a(e.a_4[0]);
		e.a_4[3] = e.a(e.a_4[1]);
		e.a_4[4] = e.b(e.a(e.a_4[0]));
		e.a_4[5] = e.b(e.a(e.a_4[1]));
		e.a_4[6] = e.b(e.a_4[0]);
		e.a_4[7] = e.b(e.a_4[1]);
		e.a_4[8] = tmpImages[49];
		e.a_4[9] = e.b(e.a_4[8]);

		e.b_2 = new Image[5];
		e.b_2[1] = tmpImages[57];
		e.b_2[2] = tmpImages[58];
		e.b_2[3] = tmpImages[59];
		e.b_2[4] = tmpImages[60];

		e.c_4 = new Image[6];
		e.c_4[0] = tmpImages[43];
		e.c_4[1] = tmpImages[44];
		e.c_4[2] = tmpImages[45];
		e.c_4[3] = tmpImages[46];
		e.c_4[4] = tmpImages[47];

		this.owner.a_8[52].getHeight();
		
		RMCanvas.k_2 = 96 - 1;
		
		RMCanvas.a_7().canvas.repaint();
		RMCanvas.a_7().canvas.serviceRepaints();

		this.owner.a((Image) null);
		this.owner.d();

		RMCanvas.b_4(0);
		
		RMCanvas.a_8(false);

		e.a(7);

		while (this.owner.a_9()) {
			long loopStart = System.currentTimeMillis();
			if (RMCanvas.c_2) {
				RMCanvas.c_4(0);
				RMCanvas.c_2 = false;
				RMCanvas.s_2 = null;

				if (RMCanvas.r == 43) {
					RMCanvas.r = 57;
					this.owner.a_2 = true;
					RMCanvas.f[20] = 1;
				} else {
					RMCanvas.r = RMCanvas.r == 55 ? 31 : RMCanvas.r + 1;
				}

				if (RMCanvas.r == 53) RMCanvas.r = 54;
				if (RMCanvas.r > 10 && RMCanvas.r < 21) RMCanvas.r += 10;
				
				RMCanvas.a_10((byte) 0);
				this.owner.repaint();
				this.owner.serviceRepaints();
				if (RMCanvas.r > 50) {
					RMCanvas.a(this.owner, (byte) RMCanvas.r);
				} else {
					RMCanvas.a(this.owner, (byte) (RMCanvas.r - 1), false);
				}
				RMCanvas.a_10((byte) 1);
				this.owner.repaint();
				this.owner.serviceRepaints();

				RMCanvas.b_4(0);

				RMCanvas.a_8(false);
			}

			RMCanvas.a(this.owner);

			if (!this.owner.a_9()) {
				break;
			}

			RMCanvas.a(System.currentTimeMillis());

			this.owner.repaint();
			this.owner.serviceRepaints();
				
			if (!RMCanvas.d) {
				System.currentTimeMillis();
				RMCanvas.a(System.currentTimeMillis());

				if ((RMCanvas.a_11() == 2) && (RMCanvas.i_2 < 0)) {
					RMCanvas.c();
					RMCanvas.C_2++;
				} else if (RMCanvas.a_11() == 1
						|| RMCanvas.a_11() == 6
						|| RMCanvas.a_11() == 7
						|| RMCanvas.a_11() == 4
						) {
					RMCanvas.C_2++;
				} else if (RMCanvas.a_11() == 10) {
					BitmapFont.labels[38][2] = e.a_5();
				}
				System.currentTimeMillis();
				RMCanvas.a(System.currentTimeMillis());
			} else {
				boolean stillWaiting = RMCanvas.r > 50 || RMCanvas.i_2 != -1 ||
					(RMCanvas.a_11() != 2 && RMCanvas.a_11() != 5);
				if (!stillWaiting) {
					RMCanvas.a_10((byte) 5);
					RMCanvas.c_4 = 15;
					RMCanvas.d_3 = 15;
					RMCanvas.e_3 = this.owner.d_3(RMCanvas.c_4);
				}
				RMCanvas.d = stillWaiting;
			}
			long loopTime = 100L - (System.currentTimeMillis() - loopStart);
			if (loopTime > 30L) {
				try {
					Thread.sleep(loopTime);
				} catch (Exception e) {
				}
			} else {
				try {
					Thread.sleep(30L);
				} catch (final Exception e) {
				}
			}
		}

		e.b();

		RMCanvas.a_7().destroyApp(true);
	}
}
