/*
 * Holds the targets of every frame of a video with a fixed frame count and moves them to and from
 * a ground-truth text file. The constructor builds one empty TargetFrame per index and, given a
 * file, fills them with load. save finds a ".rec" log two folders up and rewrites the ground-truth
 * file: for each matching log line after "[Data]" it writes the targets of the frame named there,
 * with that line's timestamp. _file tracks the file last loaded or saved, which isChanged reloads
 * and compares against.
 */
package fr.cyvirex.caor.samgt.rois;

import fr.cyvirex.caor.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;

public class TargetMovie implements Comparable<TargetMovie> {
	private TargetFrame[] _targetFrame;
	private File _file; /** Which file associate to this targetmovie. */

	// Load target movie (file)
	public TargetMovie(int nb_frames, File f) {
		_targetFrame = new TargetFrame[nb_frames];
		for (int i = 0; i < nb_frames; i++) {
			_targetFrame[i] = new TargetFrame(i);
		}
		if (f != null)
			load(f);
		_file = f;
	}

	/*
	 * Compare the targets and their frames; 0 if they are identical.
	 */
	public int compareTo(TargetMovie compare) {
		// Frame count first, then per-frame target counts, then frame contents, which return
		// TargetFrame's nonzero result; callers can rely on zero meaning equal, as isChanged does.
		if (compare._targetFrame.length != this._targetFrame.length)// which
																	// length is
																	// smaller
			return this._targetFrame.length - compare._targetFrame.length;
		// compare each size of frames
		for (int i = 0; i < this._targetFrame.length; i++) {
			if (this.getTargetFrame(i).size() != compare.getTargetFrame(i)
					.size())
				return this.getTargetFrame(i).size()
						- compare.getTargetFrame(i).size();
		}
		// If target frames' size is the same, then compare their contains
		for (int i = 0; i < this._targetFrame.length; i++) {
			if (this.getTargetFrame(i).compareTo(compare.getTargetFrame(i)) != 0)
				return this.getTargetFrame(i)
						.compareTo(compare.getTargetFrame(i));
		}
		return 0;
	}

	// Check if this targetmovie differs from the one in its file
	public boolean isChanged() {
		// Reloads from _file; with no file the fresh movie is empty, so any target counts as a
		// change.
		return this.compareTo(new TargetMovie(_targetFrame.length, _file)) != 0;
	}

	public TargetFrame getTargetFrame(int frame) {
		if (frame >= 0 && frame < _targetFrame.length)
			return _targetFrame[frame];
		return null;
	}

	public File getFile() {
		return _file;
	}

	public int getNewId() {
		// Starting at -1 makes an empty movie yield 0, while ids 2 and 5 yield 6.
		int id = -1;

		for (int i = 0; i < _targetFrame.length; i++) {
			for (Iterator<Target> it = _targetFrame[i].iterator(); it.hasNext();) {
				Target t = it.next();
				if (t.id > id)
					id = t.id;
			}
		}

		return id+1;
	}

	public void deleteTarget(int id, int fromframe, int toframe) {
		// Both ends are inclusive and unchecked, so an index outside the movie throws
		// ArrayIndexOutOfBoundsException.
		for (int i = fromframe; i <= toframe; i++) {
			_targetFrame[i].deleteTarget(id);
		}
	}

	// If "old_id" exist, then change to "new_id"
	public void changeId(int old_id, int new_id) {
		if(old_id == new_id) return;
		
		for (int i = 0; i < _targetFrame.length; i++) {
			_targetFrame[i].changeId(old_id, new_id);
		}
	}

	private void load(File f) {
		try {
			boolean first_line = true;
			BufferedReader gtFile = new BufferedReader(new FileReader(f));
			String line;
			String temp;
			int index_frame, x1, x2, y1, y2, id, gtype, gsubtype;

			while ((line = gtFile.readLine()) != null) {
				if (first_line) {
					first_line = false;
					continue;
				}

				// Lines read "timestamp / frame x1 y1 x2 y2 id 'type' 'subtype'", and skipping "/
				// " leaves the frame index first: "t / 7 10 20 50 80 3 ..." puts id 3 in frame 7
				// at (10, 20), sized 40 by 60.
				temp = line.substring(line.indexOf("/") + 2);

				index_frame = Integer
						.parseInt(temp.substring(0, temp.indexOf(' ')));
				temp = temp.substring(temp.indexOf(' ') + 1);

				x1 = Integer.parseInt((temp.substring(0, temp.indexOf(' '))));
				temp = temp.substring(temp.indexOf(' ') + 1);

				y1 = Integer.parseInt((temp.substring(0, temp.indexOf(' '))));
				temp = temp.substring(temp.indexOf(' ') + 1);

				x2 = Integer.parseInt((temp.substring(0, temp.indexOf(' '))));
				temp = temp.substring(temp.indexOf(' ') + 1);

				y2 = Integer.parseInt((temp.substring(0, temp.indexOf(' '))));
				temp = temp.substring(temp.indexOf(' ') + 1);

				id = Integer.parseInt((temp.substring(0, temp.indexOf(' '))));
				// Skips the space and the opening quote; further down, +3 skips the closing quote,
				// the space and the next opening quote.
				temp = temp.substring(temp.indexOf(' ') + 2);

				gtype = Type.type2int((temp.substring(0, temp.indexOf("'"))));
				temp = temp.substring(temp.indexOf("'") + 3);

				gsubtype = Type.subtype2int(gtype,
						temp.substring(0, temp.indexOf("'")));

				Target t = new Target(id, new Type(gtype, gsubtype),
						Type.type2color(gtype), x1, y1, x2 - x1, y2 - y1);

				try {
					_targetFrame[index_frame].addTarget(t);
				} catch (ArrayIndexOutOfBoundsException e) {
					// Frame indices outside the movie are ignored
				}
			}
			gtFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Find .rec file, and call save to create gt file
	public boolean save(File gt) {
		// Searches the parent of the ground-truth file's folder and uses the first readable ".rec"
		// file in listing order, returning false if none matches.
		File[] outside = gt.getParentFile().getParentFile().listFiles();
		for (int i = 0; i < outside.length; i++) {
			if (!(outside[i].canRead() && outside[i].isFile() && FileUtils
					.getExtension(outside[i]).equalsIgnoreCase(".rec")))
				continue;

			return save(outside[i], gt);
		}

		return false;
	}

	private boolean save(File rec, File gt) {
		// Set before writing, so a later isChanged compares against the file written here.
		_file = gt;
		System.out.println("gtFile=" + gt);
		String videoName = gt.getParentFile().getName();
		System.out.println("videoName=" + videoName);
		// The folder name, minus the log's base name and one separator, has its last '_' turned
		// into '.' and gets '#' appended: with base name "session", folder "session_cam1_raw"
		// gives "cam1.raw#".
		videoName = videoName.substring(FileUtils.getWithoutExtension(rec.getName()).length() + 1);
		System.out.println("videoName0=" + videoName);
		videoName = videoName.substring(0, videoName.lastIndexOf('_'))
				+ "."
				+ videoName.substring(videoName.lastIndexOf('_') + 1);
		System.out.println("videoName1=" + videoName);
		videoName += "#";
		boolean after_data = false;

		try {
			String line;
			BufferedReader recReader = new BufferedReader(new FileReader(rec));
			BufferedWriter gtWriter = new BufferedWriter(new FileWriter(gt));
			gtWriter.write("Timestamp / frameindex x1 y1 x2 y2 id 'type' 'subtype'\n");
			String timestamp = "";
			while ((line = recReader.readLine()) != null) {
				if (!after_data) {
					if (line.startsWith("[Data]"))
						after_data = true;
					continue;
				}

				if (line.contains(videoName)) {
					// The timestamp keeps everything through the first '/', and the frame number
					// runs from after the name to the last '@' or the line end: "t / cam1.raw#42"
					// gives "t /" and 42, written as "t / 42 ...", which load reads back.
					timestamp = line.substring(0, line.indexOf("/") + 1);
					int end_index = line.lastIndexOf("@");
					if(end_index == -1)
						end_index = line.length();

					save(Integer.parseInt(line.substring(
							line.indexOf(videoName) + videoName.length(),
							end_index)), gtWriter, timestamp);
				}
			}
			recReader.close();
			gtWriter.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void save(int frame, BufferedWriter gtWriter, String timestamp) {
		try {
			String line;

			// A frame outside the movie writes nothing and prints an error.
			if (!(frame < 0 || frame >= _targetFrame.length)) {
				for (Iterator<Target> it = _targetFrame[frame].iterator(); it
						.hasNext();) {
					Target t = it.next();

					gtWriter.write(timestamp);
					gtWriter.write(" ");
					gtWriter.write("" + frame);
					gtWriter.write(" ");
					line = t.x + " " + t.y + " ";
					gtWriter.write(line);
					// The far corner is stored, so load recovers the width as x2 - x1.
					int temp_x = t.x + t.width;
					int temp_y = t.y + t.height;
					line = temp_x + " " + temp_y + " ";
					gtWriter.write(line);
					line = t.id + " ";
					gtWriter.write(line);
					line = "'" + Type.type2str(t.type) + "' ";
					gtWriter.write(line);
					line = "'" + Type.subtype2str(t.type) + "'";
					gtWriter.write(line);
					line = "\n";
					gtWriter.write(line);
				}
			} else {
				System.err.println("Something is wrong!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static FilenameFilter getGTFilenameFilter() {
		// Accepts plain files whose extension is ".gt" in any case, and rejects directories even
		// when they are named that way.
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (new File(dir, name).isDirectory())
					return false;
				return (FileUtils.getExtension(name))
						.equalsIgnoreCase(".gt");
			}
		};
	}
}
