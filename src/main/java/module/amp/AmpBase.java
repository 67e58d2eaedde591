/*
 * Acts as a remote module stub whose interface methods and per-command hooks do nothing. It also
 * has helpers that move sound settings into the amplifier destination tables in DataAmp. The calc
 * methods hand the source values to the amplifier and set DataSound's own destinations to fixed
 * values. For EQ, they instead leave the values with DataSound when the amplifier EQ is off.
 */
package module.amp;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

import module.sound.DataSound;

public class AmpBase extends IRemoteModule.Stub
{
	public final AmpInfo AMP_INFO = new AmpInfo();

	public AmpBase()
	{
		super();

	}

	@Override
	public void cmd(int cmd, int[] ints,
			float[] floats, String[] strs) throws RemoteException
	{

	}

	@Override
	public ModuleObject get(int cmd, int[] ints,
			float[] floats, String[] strs) throws RemoteException
	{
		return null;
	}

	public void cmdIn()
	{

	}

	public void cmdOut()
	{

	}

	public void initIc()
	{

	}

	public void appId(int nId)
	{

	}

	public void vol2Ic()
	{

	}

	public void field2Ic(int[] ints)
	{

	}

	public void eq2Ic(int[] ints)
	{

	}

	public void eqMode(int nId)
	{

	}

	public void eqStandard()
	{

	}

	public void srs2IC(int[] ints)
	{

	}

	public void srsMode(int nId)
	{

	}

	public void srsStandard()
	{

	}

	public void sb(int which, int nId)
	{

	}


	@Override
	public void register(IModuleCallback cb, int cmd, int isFlush)
			throws RemoteException
	{

	}

	@Override
	public void unregister(IModuleCallback cb, int cmd)
			throws RemoteException
	{

	}

	public void calcVolDst()
	{
		DataAmp.sVolDst = DataSound.sVolSrc;

		// Once the amplifier takes the volume, the sound side's own destination volume is set to
		// 18.
		DataSound.sVolDst = 18;
	}

	public void calcFieldDst(int[] ints)
	{
		DataAmp.sBalDst = DataSound.sBalSrc;
		DataAmp.sFadeDst = DataSound.sFadeSrc;

		DataSound.sBalDst = 8;
		DataSound.sFadeDst = 8;
	}

	public void calcEqDst(int[] ints)
	{
		// ints[0] holds a band count and ints[1..ints[0]] hold the band indexes, so for {2, 0, 5}
		// bands 0 and 5 are copied. Each index must be below 48, and ints must hold ints[0] + 1
		// entries.
		if (DataAmp.sUseAmpEq != 0)
		{
			int i = 1;
			while (i <= ints[0])
			{
				int index = ints[i];
				DataAmp.EQ_GAIN_DST[index] = DataSound.EQ_GAIN_SRC[index];
				DataAmp.EQ_CF_DST[index] = DataSound.EQ_CF_SRC[index];
				DataAmp.EQ_Q_DST[index] = DataSound.EQ_Q_SRC[index];

				i ++;
			}
			DataSound.sCmd.eqStandard();
		}
		else
		{
			// With the amplifier EQ off, DataAmp.sCmd.eqStandard runs first, and DataSound's own
			// gains are then taken from its sources.
			DataAmp.sCmd.eqStandard();

			int i = 1;
			while (i <= ints[0])
			{
				int index = ints[i];
				DataSound.EQ_GAIN_DST[index] = DataSound.EQ_GAIN_SRC[index];

				i ++;
			}
		}
	}

	public void calcSrsDst(int[] ints)
	{
		int i = 1;
		while (i <= ints[0])
		{
			int index = ints[i];
			DataAmp.SRS_GAIN_DST[index] = DataSound.SRS_GAIN_SRC[index];
			DataAmp.SRS_CF_DST[index] = DataSound.SRS_CF_SRC[index];

			i++;
		}

		DataSound.sCmd.srsStandard();
	}

	public boolean intsOk(int[] ints, int needSize)
	{
		if (ints != null && ints.length >= needSize)
		{
			return true;
		}
		return false;
	}

}
