class mailIntercambio
{
	public static void main(String[] args) throws Exception { throw new UnsupportedOperationException("GAPS §8"); }
}
