/*
 * Builds a class of negative samples by splitting the requested count and a frame range of one
 * video across one worker thread per processor. It starts every worker, waits for each, then
 * merges their results into one DataClass. Each createNegativeSample call replaces the worker
 * array that stop later uses to hide the workers' dialogs.
 */
package fr.cyvirex.caor.levis.sample;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.rtmaps.video.Video;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

public class NegatifGenerator {
	
	private int _maxFindHardSample;
	/**
	 * This count is the divisor for both the sample split and the frame split below.
	 */
	int _nbThread = Math.max(Runtime.getRuntime().availableProcessors(),1);
	private File _videoFileName;
	private File _gtFileName;
	private File _regionFileName;
	private NegatifGeneratorThread[] _threads;

	public NegatifGenerator(File videoFileName,File gtFileName,File regionFileName, int maxFindHardSample)throws IOException
	{
		// Only the video is checked here; a missing ground-truth or region file is passed on, and
		// the workers simply skip it.
		if(videoFileName==null)
			throw new IOException("the video is null");
		if(!videoFileName.exists())
			throw new IOException("the video "+videoFileName+" does not exist !");
		_videoFileName=videoFileName;
		_gtFileName=gtFileName;
		_regionFileName=regionFileName;
		_maxFindHardSample=maxFindHardSample;
	}

	public DataClass createNegativeSample(int numberOfSample,int frameMin, int frameMax,int negClassId,Sample sampleModel ,Frame frame , Classifier classifier)
	{
		DataClass dc=new DataClass(negClassId, "negativeGenerator");
		_threads=new NegatifGeneratorThread[_nbThread];
		// Each worker gets the quotient, and the last one also takes both remainders. For example,
		// 10 samples over frames 0 to 103 with 4 workers gives step 2, remainder 2, frame step 25
		// and remainder 3, so the workers get [0,25), [25,50) and [50,75) with 2 samples each, and
		// [75,103) with 4.
		int step=numberOfSample/_nbThread;
		int ecart=numberOfSample%_nbThread;
		int frameStep=(frameMax-frameMin)/_nbThread;
		int frameEcart=(frameMax-frameMin)%_nbThread;
		int index=frameMin;
		for (int i = 0; i < _nbThread-1; i++) {
			int frameMinIndex=index;
			int frameMaxIndex=index+frameStep;
			index=frameMaxIndex;
			_threads[i]=new NegatifGeneratorThread(classifier,step,_maxFindHardSample, sampleModel , _videoFileName, frameMinIndex, frameMaxIndex, frame, i, _gtFileName, _regionFileName);
		}
		_threads[_nbThread-1]=new NegatifGeneratorThread(classifier,step+ecart,_maxFindHardSample, sampleModel , _videoFileName, index, index+frameStep+frameEcart, frame, _nbThread-1, _gtFileName, _regionFileName);
		
		for (int i = 0; i < _nbThread; i++) {
			_threads[i].start();
		}
		
		for (int i = 0; i < _nbThread; i++) {
			try {
				_threads[i].join();
			} catch (InterruptedException e) {
				// An interrupt while waiting abandons the whole batch and returns null.
				return null;
			}
		}
		
		for (int i = 0; i < _nbThread; i++) {
			dc.addSamples(_threads[i].getResult());
		}
		
		return dc;
	}

	public DataClass createNegativeSample(int numberOfSample,int negClassId,Sample sampleModel ,Frame frame)
	{
		Video video=Video.getVideo(_videoFileName);
		// Covers the whole video, from frame 0 to its frame count; the null classifier makes every
		// random patch accepted.
		return createNegativeSample(numberOfSample, 0, video.getNbFrames(), negClassId, sampleModel, frame,null);
	}

	public DataClass createNegativeSample(int numberOfSample,int negClassId,Sample sampleModel ,Frame frame , Classifier classifier)
	{
		Video video=Video.getVideo(_videoFileName);
		return createNegativeSample(numberOfSample, 0, video.getNbFrames(), negClassId, sampleModel, frame,classifier);
	}

	public void stop() {
		try{
			if(_threads!=null)
				for (int i = 0; i < _threads.length; i++) {
					// Slots not yet filled while the workers are being built are skipped.
					if(_threads[i]!=null)
						_threads[i].kill();
				}
		}catch (NullPointerException e) {
		}
	}
}
