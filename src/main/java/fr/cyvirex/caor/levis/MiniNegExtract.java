package fr.cyvirex.caor.levis;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.ImageFilter;
import fr.cyvirex.caor.levis.sample.ImageUtils;
import fr.cyvirex.caor.levis.sample.Sample;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**extract the FalsePositive from a negative picture directory, and copy them into the specified directory
 */
public class MiniNegExtract {

	/**
	 * Asks in turn for a classifier file, a source directory and a destination directory.
	 * Cancelling any dialog exits without output.
	 */
	public static void main(String args[]) {
		

		try {
			JFileChooser chooser = new JFileChooser();
			
			
			//input classifier
			Classifier classif=null;
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			String msg = "choose classfier :";
			System.out.println(msg);
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return;
			File classfilename = chooser.getSelectedFile();
			System.out.println("classfier:"+classfilename);
			classif = Classifier.read(classfilename);
			
			
			//input Directory containing negative examples
			File sourceDir=null;
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			msg = "choose the input negative directory :";
			System.out.println(msg);
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return;
			sourceDir = chooser.getSelectedFile();
			
			
			//output Directory
			File destinationDir=null;
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			msg = "choose the output negative directory :";

			System.out.println(msg);
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return;
			destinationDir = chooser.getSelectedFile();
			
			//get list of images, test one in four
			File[] input=sourceDir.listFiles(new ImageFilter());
			for(int i=0;i<input.length;i++){
				if( i%4 ==0){
					System.out.println( i+"/"+input.length);
					// Each image is turned into a sample using the classifier's own model
					// settings.
					Sample sample=new Sample( input[i], classif.getModel(), 0);
					MiniNegExtract.extract(sample, classif , destinationDir);
				}
			}
			System.out.println( "fin !");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**extract the FalsePositive from a negative picture directory, and copy them into the specified directory
	 * 
	 * @param dc : sample list (true positives excluded)
	 * @param classifier : the current classifier to evaluate
	 * @param destinationDir : destination and output directory 
	 * @exception IOException
	 */
	public static void extracts( DataClass dc, Classifier classifier ,File destinationDir) throws IOException {
		// Applies extract to every sample of the class, in order.
		for (int j = 0; j < dc.size(); j++) {
			Sample sample = dc.get(j);
			extract( sample , classifier ,destinationDir);
		}
	}
	private static int _negIndex=0;

	
	/**test if a sample is a false positive image and copy them into the specified directory
	 * 
	 * @param sample : sample to test if the classifier make a false positive error.
	 * @param classifier : the current classifier to evaluate
	 * @param destinationDir : destination and output directory 
	 * @exception IOException
	 */
	public static void extract(Sample sample , Classifier classifier, File destinationDir) throws IOException {
		int cl = classifier.classify(sample);
		// Label 1 on an image from a negative set counts as a false positive. It is copied under
		// its source file name, replacing any existing file of that name in destinationDir.
		if ( cl == 1 ) {
			if(sample.getSource().getName() != null){
				ImageUtils.saveImage(sample.getImage(true), new File(destinationDir,
						sample.getSource().getName()));
			}else{
				ImageUtils.saveImage(sample.getImage(true), new File(destinationDir,
						"neg"+_negIndex+".bmp" ));
			}
			
		}
	}

}
