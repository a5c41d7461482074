/*
 * Holds one stored stock record as public fields that the constructor fills, keeping the buy price
 * as a float rather than as text.
 */
package com.appspot.sohguanh.StockTrackerAd;

class UserStock {

	public long m_rowID;
	public String m_country;
	public String m_stockExchng;
	public String m_stockName;
	public String m_stockSymbol;
	public float m_buyPrice;
	public long m_recDate;

	public UserStock(long rowID, String country, String stockExchng,
			String stockName, String stockSymbol, float buyPrice, long recDate) {
		m_rowID = rowID;
		m_country = country;
		m_stockExchng = stockExchng;
		m_stockName = stockName;
		m_stockSymbol = stockSymbol;
		m_buyPrice = buyPrice;
		m_recDate = recDate;
	}
}
