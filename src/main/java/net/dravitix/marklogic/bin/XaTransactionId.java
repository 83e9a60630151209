/*
 * Holds an Xid value: a format id and two byte arrays, stored as passed without copying. Equality
 * is checked against any Xid implementation by comparing the format id and the contents of both
 * arrays.
 */
package net.dravitix.marklogic.bin;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An Xid holding a transaction's format id, global transaction id and
 * branch qualifier.
 */

class XaTransactionId implements Xid {

	private int formatId;
	private byte[] globalId;
	private byte[] branchId;

	public XaTransactionId(int formatId, byte[] globalId, byte[] branchId) {
        this.formatId = formatId;
        this.globalId = globalId;
        this.branchId = branchId;
    }

	public XaTransactionId(Xid xid) {
        formatId = xid.getFormatId();
        globalId = xid.getGlobalTransactionId();
        branchId = xid.getBranchQualifier();
    }

	public int getFormatId() {
		return formatId;
	}

	public byte[] getGlobalTransactionId() {
        return globalId;
	}

	public byte[] getBranchQualifier() {
        return branchId;
	}

	public boolean equals(Object o) {
        return (o instanceof Xid)
        	&& ((formatId == ((Xid)o).getFormatId()))
            && Arrays.equals(globalId ,((Xid)o).getGlobalTransactionId())
            && Arrays.equals(branchId ,((Xid)o).getBranchQualifier());
	}

	/**
	 * Sums the format id and every signed byte, so equal contents give equal hashes; for example,
	 * 1, {2,-1} and {3} give 5. Both arrays must be non-null here.
	 */
	public int hashCode() {
        int sum = formatId;
        for (byte x : globalId) sum += x;
        for (byte x : branchId) sum += x;
        return sum;
	}

	/**
	 * Passes the format id and hex renderings of both arrays to Messages.format.
	 */
	public String toString() {
		return Messages.format(130,
			formatId,
			HexFormatter.toHex(globalId),
			HexFormatter.toHex(branchId)
		);
	}
}
