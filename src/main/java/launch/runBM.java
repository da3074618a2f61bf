/*
 * Benchmarks a batch of result directories. main lists the entries of args[0], and startThreads
 * splits them among RangeWorker threads, each calling processDirectory. processDirectory reads the
 * first size result files of a directory, scores each solution through evaluate, and combines
 * every groupSize solutions with Clusterer. results is indexed by directory, then by group, and
 * each row is written by only one thread. After all threads join, writeReports prints per-solution
 * and combined scores to two text files.
 */
package launch;

import app.chart.Canvas;

import clustering.Clusterer;

import clustering.Clustering;
import clustering.DataVector;
import clustering.FileScores;
import clustering.HierarchicalClusterer;
import clustering.ScoreHolder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class runBM
{
  /**
   * Current pass number; applyBatchOptions reads it to choose pass options and writeReports puts
   * it in the report file names.
   */
  private static int batchIndex = 0;
  /**
   * Number of files processDirectory reads from each directory; set in main before any worker
   * starts.
   */
  static int size = 0;
  ScoreHolder[][] results;
  
  public static void main(String[] args)
  {
    // batchIndex starts at 0 and is raised to 1 at the end of the body, so the body runs once.
    while (batchIndex <= 0) {
      File inFolder = null;
      
      ChartSettings o = new ChartSettings();
      o.parseArgs(args);
      o.silent = true;
      
      inFolder = new File(args[0]);
      File[] listOfFiles = inFolder.listFiles();
      
      runBM batchRun = new runBM();
      // At batchIndex 0 no branch in applyBatchOptions applies, so o comes back unchanged.
      ChartSettings batchOptions = applyBatchOptions(o);
      size = 2800;
      // One row per directory entry and one column per group; 2800 files with groupSize 300 give
      // ceil(9.33) = 10 columns, the last holding the 100 leftover solutions.
      batchRun.results = new ScoreHolder[listOfFiles.length][(int)Math.ceil((double) size / batchOptions.groupSize)];
      batchRun.startThreads(listOfFiles, batchOptions, args);
      batchRun.writeReports(batchOptions);
      batchIndex += 1;
    }
  }
  
  private void startThreads(File[] folder, ChartSettings batchOptions, String[] args)
  {
    Thread[] threads = new Thread[batchOptions.threadCount];
    for (int i = 0; i < threads.length; i++)
    {
      // Integer division gives contiguous ranges with no gap or overlap; 10 directories over 3
      // threads give [0,3), [3,6) and [6,10).
      threads[i] = new Thread(new RangeWorker(this, args, i * folder.length / threads.length, (i + 1) * 
        folder.length / threads.length, folder));
      threads[i].start();
    }
    try
    {
      for (int i = 0; i < threads.length; i++) {
        threads[i].join();
      }
    }
    catch (Exception e) {}
  }
  
  static ChartSettings applyBatchOptions(ChartSettings o)
  {
    // Pass 1 marks a first pass, every later pass a repeat pass, and passes 2 to 5 set level 1 to
    // 4.
    if (batchIndex == 1) {
      o.firstPass = true;
    }
    if (batchIndex > 1) {
      o.repeatPass = true;
    }
    if (batchIndex == 2) {
      o.level = 1;
    }
    if (batchIndex == 3) {
      o.level = 2;
    }
    if (batchIndex == 4) {
      o.level = 3;
    }
    if (batchIndex == 5) {
      o.level = 4;
    }
    return o;
  }
  
  public runBM() {}
  
  /**
   * Scores one solution, adds its scores to results[x][y] and appends it to clusterings for later
   * combining.
   */
  final ArrayList evaluate(Clustering c, ChartSettings o, int x, int y, ArrayList clusterings)
  {
    String baseName = baseName(o.inputName);
    
    // Each item becomes four identical rows of its first two values and a constant 1.0, so 3 items
    // give 12 rows.
    float[][] input = new float[c.items.length * 4][3];
    int index = 0;
    for (int i = 0; i < input.length; i += 4)
    {
      for (int j = 0; j < 4; j++)
      {
        input[(i + j)][0] = ((float)c.items[index].getValues()[0]);
        input[(i + j)][1] = ((float)c.items[index].getValues()[1]);
        input[(i + j)][2] = 1.0F;
      }
      index++;
    }
    StringBuffer b = new StringBuffer();
    // Text form: the solution size, then one line per key with the key, its group index i, three
    // fixed 100s, the matching value parsed as an int and a trailing 0; itemValues[i] needs at
    // least as many entries as itemKeys[i].
    b.append(c.getSize() + "\n");
    for (int i = 0; i < c.itemKeys.length; i++)
    {
      for (int j = 0; j < c.itemKeys[i].size(); j++) {
        b.append(c.itemKeys[i].get(j).toString() + " " + i + " 100 100 100 " + Integer.valueOf(c.itemValues[i].get(j).toString()) + " 0\n");
      }
    }
    String stringInput = b.toString();
    Clustering temp = Run.buildSolution(o, input, stringInput);
    
    clusterings.add(temp);
    HierarchicalClusterer hClust = new HierarchicalClusterer(temp, o);
    // Clusters are built only when neither firstPass nor repeatPass is set; scores are computed in
    // every case.
    if (!o.firstPass && !o.repeatPass)
    {
      hClust.buildClusters(true);
    }
    hClust.computeScores(false);
    // results[x][y] must already hold a ScoreHolder; processDirectory creates one before the first
    // call and on each column change.
    results[x][y].addScore(temp.fMeasure, temp.precision, temp.recall, temp.nmi, o.getSettings(), baseName);
    
    return clusterings;
  }
  
  static String baseName(String fileName)
  {
    // Keeps the text after the last backslash, then after the last slash, then up to the first
    // dot, so "a/b\\c.d.txt" gives "c"; the tokenizer skips a leading dot, so ".txt" gives "txt".
    StringTokenizer st = new StringTokenizer(fileName, "\\");
    
    String temp = fileName;
    while (st.hasMoreTokens()) {
      temp = st.nextToken();
    }
    String[] parseFile = temp.split("/");
    String baseName = parseFile[(parseFile.length - 1)];
    st = new StringTokenizer(baseName, ".");
    baseName = st.nextToken();
    return baseName;
  }
  
  private void writeReports(ChartSettings o)
  {
    // Both files go to outputDir under names prefixed with batchIndex, still 0 when main calls
    // this; try-with-resources closes both even if a write throws.
    try (DataOutputStream dosF = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(o.outputDir + 
        "\\" + batchIndex + "Singletons.txt")));
      DataOutputStream dosE = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(o.outputDir + 
        "\\" + batchIndex + "Ensemble.txt"))))
    {
      o.inputName = "Batch Benchmarking";
      
      // Each of the four sections has the same shape: a header of names from each directory's
      // first group, the Ensemble rows, then the Singletons rows.
      dosF.writeBytes("\nF-measure:\n");
      dosE.writeBytes("\nF-measure:\n");
      for (int j = 0; j < this.results.length; j++)
      {
        dosF.writeBytes(this.results[j][0].getBest().getFileName() + "\t");
        dosE.writeBytes(this.results[j][0].getBest().getFileName() + "\t");
      }
      dosF.writeBytes("\n");
      dosE.writeBytes("\n");
      // Ensemble output has one line per group column, listing each directory's combined best
      // score in directory order.
      for (int i = 0; i < this.results[0].length; i++)
      {
        for (int j = 0; j < this.results.length; j++) {
          dosE.writeBytes(this.results[j][i].getBest().getFMeasure() + "\t");
        }
        dosE.writeBytes("\n");
      }
      // Singletons output has, per group, as many lines as directory 0 has scores there; line j
      // lists the j-th score of each directory that has one, so a directory with fewer scores
      // drops out and later values shift left.
      for (int i = 0; i < this.results[0].length; i++)
      {
        for (int j = 0; j < this.results[0][i].getScores().size(); j++)
        {
          for (int k = 0; k < this.results.length; k++)
          {
            ArrayList currArray = this.results[k][i].getScores();
            if (currArray.size() > j)
            {
              FileScores currFS = (FileScores)currArray.get(j);
              dosF.writeBytes(currFS.getFMeasure() + "\t");
            }
          }
          dosF.writeBytes("\n");
        }
      }
      // The precision, recall and NMI sections repeat the F-measure code with a different getter.
      dosF.writeBytes("\n\n\nPrecision:\n");
      dosE.writeBytes("\n\n\nPrecision:\n");
      for (int j = 0; j < this.results.length; j++)
      {
        dosF.writeBytes(this.results[j][0].getBest().getFileName() + "\t");
        dosE.writeBytes(this.results[j][0].getBest().getFileName() + "\t");
      }
      dosF.writeBytes("\n");
      dosE.writeBytes("\n");
      for (int i = 0; i < this.results[0].length; i++)
      {
        for (int j = 0; j < this.results.length; j++) {
          dosE.writeBytes(this.results[j][i].getBest().getPrecision() + "\t");
        }
        dosE.writeBytes("\n");
      }
      for (int i = 0; i < this.results[0].length; i++)
      {
        for (int j = 0; j < this.results[0][i].getScores().size(); j++)
        {
          for (int k = 0; k < this.results.length; k++)
          {
            ArrayList currArray = this.results[k][i].getScores();
            if (currArray.size() > j)
            {
              FileScores currFS = (FileScores)currArray.get(j);
              dosF.writeBytes(currFS.getPrecision() + "\t");
            }
          }
          dosF.writeBytes("\n");
        }
      }
      dosF.writeBytes("\n\n\nRecall:\n");
      dosE.writeBytes("\n\n\nRecall:\n");
      for (int j = 0; j < this.results.length; j++)
      {
        dosF.writeBytes(this.results[j][0].getBest().getFileName() + "\t");
        dosE.writeBytes(this.results[j][0].getBest().getFileName() + "\t");
      }
      dosF.writeBytes("\n");
      dosE.writeBytes("\n");
      for (int i = 0; i < this.results[0].length; i++)
      {
        for (int j = 0; j < this.results.length; j++) {
          dosE.writeBytes(this.results[j][i].getBest().getRecall() + "\t");
        }
        dosE.writeBytes("\n");
      }
      for (int i = 0; i < this.results[0].length; i++)
      {
        for (int j = 0; j < this.results[0][i].getScores().size(); j++)
        {
          for (int k = 0; k < this.results.length; k++)
          {
            ArrayList currArray = this.results[k][i].getScores();
            if (currArray.size() > j)
            {
              FileScores currFS = (FileScores)currArray.get(j);
              dosF.writeBytes(currFS.getRecall() + "\t");
            }
          }
          dosF.writeBytes("\n");
        }
      }
      dosF.writeBytes("\n\n\nNMI:\n");
      dosE.writeBytes("\n\n\nNMI:\n");
      for (int j = 0; j < this.results.length; j++)
      {
        dosF.writeBytes(this.results[j][0].getBest().getFileName() + "\t");
        dosE.writeBytes(this.results[j][0].getBest().getFileName() + "\t");
      }
      dosF.writeBytes("\n");
      dosE.writeBytes("\n");
      for (int i = 0; i < this.results[0].length; i++)
      {
        for (int j = 0; j < this.results.length; j++) {
          dosE.writeBytes(this.results[j][i].getBest().getNmi() + "\t");
        }
        dosE.writeBytes("\n");
      }
      for (int i = 0; i < this.results[0].length; i++)
      {
        for (int j = 0; j < this.results[0][i].getScores().size(); j++)
        {
          for (int k = 0; k < this.results.length; k++)
          {
            ArrayList currArray = this.results[k][i].getScores();
            if (currArray.size() > j)
            {
              FileScores currFS = (FileScores)currArray.get(j);
              dosF.writeBytes(currFS.getNmi() + "\t");
            }
          }
          dosF.writeBytes("\n");
        }
      }
    }
    catch (IOException err) {
      System.err.println("Could not write the reports: " + err.getMessage());
    }
  }
  
  void processDirectory(File folder, ChartSettings o, int x)
  {
    // The first size entries are read in the order listFiles returns, so each directory must hold
    // at least size files.
    File[] listOfFiles = folder.listFiles();
    System.out.println(folder.toString());
    

    // clusterings collects scored solutions until groupSize of them can be combined; y is the
    // group column in results[x] and only moves forward.
    ArrayList clusterings = new ArrayList();
    int y = 0;
    results[x][y] = new ScoreHolder();
    
    String baseName = "";
    for (int index = 0; index < size; index++) {
      try (BufferedReader input = new BufferedReader(new FileReader(listOfFiles[index])))
      {
        String line = null;
        

        ArrayList dataVectors = new ArrayList();
        ArrayList keyRows = new ArrayList();
        ArrayList valueRows = new ArrayList();
        int keyCount = 0;
        // Expected layout: an optional "Input File <name>" line, then "#N", tab-separated x and y
        // lines up to "#L", key lines up to "#I", and value lines to end of file. "#N",
        // "1.0\t2.0", "#L", "a\tb", "c", "#I", "5\t6", "7" gives one point, key rows [a b] and [c]
        // with keyCount 3, and value rows [5 6] and [7].
        while ((line = input.readLine()) != null) {
          if (line.length() == 0) {
            continue;
          }
          StringTokenizer st = new StringTokenizer(line);
          String fToken = st.nextToken();
          if ((st.hasMoreTokens()) && (fToken.equals("Input"))) {
            if (st.nextToken().equals("File"))
            {
              // inputName comes from the file itself and is what loadData below reads the data
              // rows from.
              o.inputName = st.nextToken();
              baseName = baseName(o.inputName);
            }
          }
          if (line.equals("#N"))
          {
            line = input.readLine();
            while (!line.equals("#L"))
            {
              StringTokenizer k = new StringTokenizer(line, "\t");
              double[] point = { Double.valueOf(k.nextToken()).doubleValue(), Double.valueOf(k.nextToken()).doubleValue() };
              
              dataVectors.add(new DataVector(point));
              line = input.readLine();
            }
            while (!(line = input.readLine()).equals("#I"))
            {
              StringTokenizer b = new StringTokenizer(line, "\t");
              ArrayList temp = new ArrayList();
              keyRows.add(temp);
              keyCount += b.countTokens();
              while (b.hasMoreTokens())
              {
                temp.add(b.nextToken());
              }
            }
            while ((line = input.readLine()) != null)
            {
              StringTokenizer b = new StringTokenizer(line, "\t");
              ArrayList temp = new ArrayList();
              valueRows.add(temp);
              while (b.hasMoreElements()) {
                temp.add(b.nextToken());
              }
            }
          }
        }
        DataVector[] items = new DataVector[dataVectors.size()];
        for (int i = 0; i < items.length; i++) {
          items[i] = ((DataVector)dataVectors.get(i));
        }
        ArrayList[] itemKeys = new ArrayList[keyRows.size()];
        ArrayList[] itemValues = new ArrayList[valueRows.size()];
        // Value rows pair with key rows by index, so a file needs at least as many value rows as
        // key rows.
        for (int i = 0; i < itemKeys.length; i++)
        {
          itemKeys[i] = ((ArrayList)keyRows.get(i));
          itemValues[i] = ((ArrayList)valueRows.get(i));
        }
        Clustering solution = new Clustering(items, itemKeys, itemValues, keyCount);
        o.dataRows = new Run().loadData(o);
        
        clusterings = evaluate(solution, o, x, y, clusterings);
        // A full group is combined into one ensemble solution, scored and stored as that column's
        // best, and the next column gets a fresh ScoreHolder; on the last column y stays put, so
        // later groups go to the same holder.
        if (clusterings.size() == o.groupSize)
        {
          Clusterer clusterer = new Clusterer(clusterings, true, 0, !o.firstPass && !o.repeatPass, o, new Canvas());
          
          Clustering clusterResult = clusterer.combine();
          HierarchicalClusterer hClust = new HierarchicalClusterer(clusterResult, o);
          hClust.computeScores(false);
          results[x][y].setBest(clusterResult.fMeasure, clusterResult.precision, clusterResult.recall, clusterResult.nmi, o.getSettings(), baseName);
          if (y + 1 < results[0].length)
          {
            y++;
            results[x][y] = new ScoreHolder();
          }
          clusterings = new ArrayList();
        }
      } catch (IOException e) {
        // An unreadable file is logged and skipped; the current group and column continue with the
        // next file.
        System.err.println("Could not read " + listOfFiles[index] + ": " + e.getMessage());
      }
    }
    // Solutions left after the last full group, such as 100 from 2800 files with groupSize 300,
    // are combined and scored into the current column; with groupSize 1 each solution already
    // closed its own group, so this block does not run.
    if (clusterings.size() > 0)
    {
      Clustering clusterResult = new Clustering();
      if (o.groupSize > 1)
      {
        Clusterer clusterer = new Clusterer(clusterings, true, 0, !o.firstPass && !o.repeatPass, o, new Canvas());
        clusterResult = clusterer.combine();
      }
      if (o.groupSize > 1)
      {
        HierarchicalClusterer hClust = new HierarchicalClusterer(clusterResult, o);
        hClust.computeScores(false);
      }
      results[x][y].setBest(clusterResult.fMeasure, clusterResult.precision, clusterResult.recall, clusterResult.nmi, o.getSettings(), baseName);
    }
  }
}
