package com.quavevex.core;

	public class ProgressBar {


		private long max=0;
		private long current=0;
		private int upperLimit=100;
		private int lowerLimit=100;


		public void updateProgess(long cur)
		{
			this.current=cur;
		}

		public void setMax(long max)
		{
			this.max=max;
		}

		/**
		 * Maps current/max into [lowerLimit, upperLimit]. E.g. limits 20 to 60 and 50 of 200: 25%,
		 * so 20 + 40 × 25 / 100 = 30. With max 0 it returns lowerLimit.
		 */
		public long getProgress()
		{

			long prog=lowerLimit;
			if(max>0)
			{
				long subProg=(current*100)/max;
				if(subProg>100)
				{
					subProg=100;
				}
				prog+=((upperLimit-lowerLimit)*subProg)/100;
			}

			return prog;
		}

		public void reset()
		{
			max=0;
			current=0;
			upperLimit=100;
			lowerLimit=100;
		}

		public void setPercentLimits(int min, int max)
		{
			if(max>100)
			{
				max=100;
			}
			if(min<0)
			{
				min=0;
			}
			this.lowerLimit=min;
			this.upperLimit=max;
		}
	}
