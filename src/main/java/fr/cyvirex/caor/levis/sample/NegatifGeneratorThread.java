/*
 * Worker thread that fills a negative DataClass with patches cut at random from frames in its own
 * span, each resized to the sample model's size. Patches avoid ground-truth targets when a target
 * file was loaded, and are taken from listed regions when a region file was loaded. With a
 * classifier and the dialog's checkbox ticked, a patch is kept only once the classifier returns 1
 * or the try count reaches a limit the user can edit during the run.
 */
package fr.cyvirex.caor.levis.sample;

import fr.cyvirex.caor.levis.SRandom;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.ui.SpringUtilities;
import fr.cyvirex.caor.rtmaps.video.Video;
import fr.cyvirex.caor.samgt.rois.TargetFrame;
import fr.cyvirex.caor.samgt.rois.TargetMovie;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class NegatifGeneratorThread extends Thread {
	
	/**
	 * Null when there is no region file or loading failed; null switches getRandomRect to
	 * whole-frame mode.
	 */
	private Rectangle _regions[];
	private TargetMovie _gt;
	private Video _videoNeg;
	private Classifier _classifier;
	private int _numberOfSampleToGenerate;
	private Sample _sampleModel;
	private DataClass _newNegDataBase;
	private JDialog _dialog;
	private JProgressBar _progress;
	private JCheckBox _checkOnlyHardNeg;
	private JLabel _labelCount;
	private Frame _frame;
	private int _threadId;
	private File _videoFileName;
	/**
	 * The dialog's text field writes this while the loop reads it, so the limit can change
	 * mid-run.
	 */
	private int _maxFindHardSample;
	private int _frameMin;
	private int _frameMax;

	public NegatifGeneratorThread(Classifier classifier, int numberOfSample,
			int maxFindHardSample,
			Sample sampleModel,File videoFileName, int frameMin, int frameMax,Frame frame , int threadId, File gtFileName,File regionFileName)
	{
		_classifier=classifier;
		_videoNeg=Video.getVideo(videoFileName);
		_videoFileName=videoFileName;
		_numberOfSampleToGenerate=numberOfSample;
		_frame=frame;
		_threadId=threadId;
		_sampleModel=sampleModel;
		_frameMin=frameMin;
		_frameMax=frameMax;
		_maxFindHardSample=maxFindHardSample;
		if(gtFileName!=null && gtFileName.exists())
			_gt=new TargetMovie(_videoNeg.getNbFrames(), gtFileName);
		if(regionFileName!=null && regionFileName.exists())
			_regions=loadRegion(regionFileName);
		initDialog(_frame);
	}

	@Override
	public void run() {
		_progress.setValue(0);
		// The dialog is shown from a separate, lower-priority thread so generation starts at once;
		// joining it before hiding keeps the show from landing after the hide.
		Thread th=new Thread(new Runnable() {
			public void run() {_dialog.setVisible(true);}
		});
		th.setPriority(th.getPriority()-1);
		th.start();
		_newNegDataBase = getNegSamples(_classifier,_sampleModel);
		// hide the dialog once it is shown
		try {
			th.join();
		} catch (InterruptedException e) {
		}
		_dialog.setVisible(false);
	}

	public DataClass getResult()
	{
		return _newNegDataBase;
	}

	/**
	 * Generates the negative samples of this thread from random patches of the video.
	 * When a classifier is given and only hard negatives are wanted, a patch is kept
	 * once the classifier accepts it or the number of tries reaches the limit.
	 */
	private DataClass getNegSamples(Classifier classifier,Sample sampleModel)
	{
		DataClass dataClass=new DataClass(sampleModel.negClassId, "negatif");
		int i=0;
		while(i<_numberOfSampleToGenerate){
			// Try counter, reset for each sample; it rises only when a patch is rejected as not
			// hard.
			int maxTestToFindNeg=0;
			while(true){
				// select frame
				int frameIndex=SRandom.getInstance().nextInt(_frameMax-_frameMin)+_frameMin;
				BufferedImage image = _videoNeg.getImage(frameIndex);
				if(image==null){
					System.err.println("Error index = "+frameIndex+" ["+_frameMin+","+_frameMax+"]");
					// A missing image just draws another frame without counting a try.
					continue;
				}
				// get randomRect
				Rectangle randomRect=getRandomRect(sampleModel,_gt==null?null:_gt.getTargetFrame(frameIndex));
				// create Sample
				BufferedImage negPatch=image.getSubimage(randomRect.x, randomRect.y, randomRect.width, randomRect.height);
				negPatch=ImageUtils.resize(negPatch,sampleModel.width,sampleModel.height);
				Sample useNeg = new Sample(negPatch,_videoFileName,sampleModel,sampleModel.negClassId,false);
				//check sample
				if(classifier==null
						|| !_checkOnlyHardNeg.isSelected()
						|| classifier.classify(useNeg)==1
						|| maxTestToFindNeg>=_maxFindHardSample)
				{
					dataClass.addSample(useNeg);
					_progress.setValue(i);
					i++;
					break;
				}
				maxTestToFindNeg++;
				try{
					_labelCount.setText("Number tests to find hard sample = "+maxTestToFindNeg+"");
				}catch (Exception e) {
				}
			}
		}
		
		return dataClass;
	}

	private Rectangle getRandomRect(Sample sampleModel,TargetFrame targetFrame) {
		if(_regions==null)
		{
			Rectangle randomResult=null;
			do
			{
				int w,h,x,y;
				// Scales along the smaller side: when width is the smaller or equal side, width is
				// drawn from the model width upward and height follows the model aspect ratio,
				// otherwise the reverse. Example: with model 32x64 and video 640x480, h is 64 plus
				// a draw below 415, say h=128, then w=128*32/64=64.
				if(Math.min(_videoNeg.getWidth(), _videoNeg.getHeight())==_videoNeg.getWidth())
				{
					w=sampleModel.width+SRandom.getInstance().nextInt(_videoNeg.getWidth()-sampleModel.width-1);
					h=(int) ((double)(w*sampleModel.height)/(double)sampleModel.width);
				}
				else
				{
					h=sampleModel.height+SRandom.getInstance().nextInt(_videoNeg.getHeight()-sampleModel.height-1);
					w=(int) ((double)(h*sampleModel.width)/(double)sampleModel.height);
				}
				if(_videoNeg.getWidth()-w<=0)
					x=0;
				else
					x=SRandom.getInstance().nextInt(_videoNeg.getWidth()-w);
				if(_videoNeg.getHeight()-h<=0)
					y=0;
				else
					y=SRandom.getInstance().nextInt(_videoNeg.getHeight()-h);
				randomResult=new Rectangle(x,y,w,h);
			}while(!checkRectangleWithGT(randomResult,targetFrame));
			return randomResult;
		}
		else
		{
			int x,y,w,h;
			do{
				// In region mode, y and height come from a random region, x is drawn across its
				// width, and width follows the aspect ratio. For example, region (100,200,300,50)
				// with model 32x64 gives h=50, w=25 and x from 100 to 399 before clamping.
				int regionId=SRandom.getInstance().nextInt(_regions.length);
				x=SRandom.getInstance().nextInt(_regions[regionId].width)+_regions[regionId].x;
				y=_regions[regionId].y;
				h=_regions[regionId].height;
				w=(int) ((double)(_regions[regionId].height*sampleModel.width)/(double)sampleModel.height);
				// keep the patch inside the frame
				x=Math.min(x, _videoNeg.getWidth()-w);
				
			}while(!checkRectangleWithGT(new Rectangle(x, y, w, h),targetFrame));
			return new Rectangle(x, y, w, h);
		}
	}

	/**
	 * @return false if the rectangle intersects a target of the frame
	 */
	private boolean checkRectangleWithGT(Rectangle rect, TargetFrame targetFrame) {
		// Without ground truth, every rectangle is accepted.
		if(targetFrame==null)
			return true;
		Iterator iterator = targetFrame.iterator();
		while (iterator.hasNext()) {
			Rectangle r = (Rectangle) iterator.next();
			if(rect.intersects(r))
				return false;
		}
		return true;
	}

	private void initDialog(Frame frame)
	{
		// The bar's maximum is this worker's sample count.
		_progress=new JProgressBar(0, _numberOfSampleToGenerate);
		_progress.setVisible(true);
		_progress.setStringPainted(true);

		_checkOnlyHardNeg=new JCheckBox("Only hard negatif");
		// Hard-only mode is on by default; it matters only when a classifier was given.
		_checkOnlyHardNeg.setSelected(true);

		_labelCount=new JLabel("Number tests to find hard sample = "+0);
		_labelCount.setToolTipText("If this number exceeds "+_maxFindHardSample+" then we take the sample not hard.");

		JPanel panelHardOption=new JPanel(new SpringLayout());
		final JTextField  jtf=new JTextField(_maxFindHardSample+"");
		jtf.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				try{
					// Invalid text leaves the previous limit in place; the tooltip is refreshed
					// either way.
					_maxFindHardSample=Integer.parseInt(jtf.getText());
				}catch (NumberFormatException e2) {
				}
				_labelCount.setToolTipText("If this number exceeds "+_maxFindHardSample+" then we take the sample not hard.");
			}
			public void keyPressed(KeyEvent e) {}
		});
		panelHardOption.add(_checkOnlyHardNeg);
		panelHardOption.add(_labelCount);
		panelHardOption.add(jtf);
		SpringUtilities.makeCompactGrid(panelHardOption, 1, 3, 1, 1, 1, 1);

		JPanel panelProgress=new JPanel(new SpringLayout());

		panelProgress.add(panelHardOption);
		panelProgress.add(_progress);

		SpringUtilities.makeCompactGrid(panelProgress, 2, 1, 1, 1, 1, 1);

		_dialog=new JDialog(frame, "Negatif générator thread("+_threadId+")", false);
		_dialog.setResizable(false);
		_dialog.getContentPane().add(panelProgress);
		_dialog.pack();
		_dialog.setLocationRelativeTo(frame);
		// Each worker's dialog sits 80 pixels below the previous one, so they stack instead of
		// overlapping.
		_dialog.setLocation(_dialog.getLocation().x, _dialog.getLocation().y+_threadId*80);
	}
	
	
	private Rectangle[] loadRegion(File regionFile) {
		try{
		ArrayList<Rectangle> list=new ArrayList<Rectangle>();
		BufferedReader  br=new BufferedReader(new FileReader(regionFile));
		String line=br.readLine();
		while(line!=null)
		{
			// Blank lines and lines starting with # are skipped; any other line must hold x, y,
			// width and height as integers separated by single spaces.
			if(line.trim().length()==0 || line.trim().charAt(0)=='#')
			{
				line=br.readLine();
				continue;
			}
			String[] split=line.split(" ");
			int x,y,w,h;
			x=Integer.parseInt(split[0].trim());
			y=Integer.parseInt(split[1].trim());
			w=Integer.parseInt(split[2].trim());
			h=Integer.parseInt(split[3].trim());
			list.add(new Rectangle(x, y, w, h));
			line=br.readLine();
		}
		br.close();
		return list.toArray(new Rectangle[list.size()]);
		}catch (Exception e) {
			// Any read or parse error returns null, which leaves the worker in whole-frame mode.
			e.printStackTrace();
		}
		return null;
	}

	public void kill()
	{
		// Only hides the dialog; nothing here signals the generation loop.
		_dialog.setVisible(false);
	}
}
