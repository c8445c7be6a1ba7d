/*
 * File dialog behind Menu Load, Menu Save and the File source: lists the files of StartDirectory
 * ending in FileExtFilter. "FileOpen" hands the picked file's path to onOKClick; "FileSave" adds
 * a name field, prefilled with DefaultFilename, and hands StartDirectory + "/" + name on.
 */
package de.cyrora.stromzange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each Generate call reads the three public fields, so they must be set first, and then builds and
 * shows a new single-choice AlertDialog of the matching names in sorted order. Picking a row
 * stores the name in chosenName and copies it into the name field. OK sends the listener
 * StartDirectory, "/" and either the field text (mode exactly "FileSave") or chosenName. Any other
 * mode string behaves as open. Cancel calls onCancelClick. chosenName is a field, so every dialog
 * built from one instance shares it.
 */
public class KEFileDialog
{
   public interface KEFileDialogInterface
   {
      void onOKClick(String chosenFile);
      void onCancelClick();
   }

   public String StartDirectory;
   public String DefaultFilename;
   public String FileExtFilter;

   private final Context context;
   private final String mode;
   private final KEFileDialogInterface listener;
   private String chosenName;

   public KEFileDialog(Context context,String mode,KEFileDialogInterface listener)
   {
      this.context=context;
      this.mode=mode;
      this.listener=listener;
   }

   public void Generate()
   {
      final List<String> names=new ArrayList<String>();
      // listFiles returns null when StartDirectory is missing or unreadable; the null check turns
      // that into an empty list, so the dialog opens with no rows instead of failing.
      File[] files=new File(StartDirectory).listFiles();
      if(files!=null)
      {
         for(File f:files)
         {
            // Only plain files whose name ends exactly, case-sensitively, with the filter are
            // listed; directories drop out even when their name matches.
            if(f.isFile() && f.getName().endsWith(FileExtFilter))
            {
               names.add(f.getName());
            }
         }
      }
      // Natural String order puts uppercase before lowercase, so "B.kmz" comes before "a.kmz".
      Collections.sort(names);
      // Reset on each call so a pick from an earlier dialog is not reused; with no row picked,
      // open mode reports DefaultFilename.
      chosenName=DefaultFilename;
      final EditText nameField=new EditText(context);
      nameField.setText(DefaultFilename);
      final boolean save=mode.equals("FileSave");

      AlertDialog.Builder builder=new AlertDialog.Builder(context);
      builder.setTitle(StartDirectory);
      // -1 preselects no row; which indexes the same sorted list the array was made from.
      builder.setSingleChoiceItems(names.toArray(new String[0]),-1,new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog,int which)
         {
            chosenName=names.get(which);
            nameField.setText(chosenName);
         }
      });
      if(save)
      {
         builder.setView(nameField);
      }
      builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog,int which)
         {
            // For example, "/x" and "a.kmz" give "/x/a.kmz". In save mode the field text is used,
            // even when a picked row was edited afterwards.
            listener.onOKClick(StartDirectory+"/"+(save?nameField.getText().toString():chosenName));
         }
      });
      builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog,int which)
         {
            listener.onCancelClick();
         }
      });
      builder.show();
   }
}
